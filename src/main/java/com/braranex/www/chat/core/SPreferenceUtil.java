/*
 * Stores the chat's signed-in user and, per room, the path of an unsent voice recording, all in
 * one private preferences file. initSPreference must run before getInstance, which otherwise
 * throws SPreferenceUtilException; it keeps the application context, not the caller's. A user is
 * written as one entry per value, named "<key>.<valueName>", and getPreferenceUser collects every
 * entry with that prefix back into a User. Recordings are kept under "audio.temp." followed by the
 * room's id.
 */
package com.braranex.www.chat.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The chat's shared preferences: the signed-in chat user and the voice recordings that were left
 * unsent in each room.
 */
public class SPreferenceUtil {
    private static final String PREFERENCES = "chat_module";
    private static final String AUDIO_TEMP = "audio.temp.";

    private static SPreferenceUtil instance;
    private final SharedPreferences preferences;

    private SPreferenceUtil(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void initSPreference(Context context) {
        instance = new SPreferenceUtil(context.getApplicationContext());
    }

    public static SPreferenceUtil getInstance() throws SPreferenceUtilException {
        if (instance == null) {
            throw new SPreferenceUtilException("SPreferenceUtil was not initialized");
        }
        return instance;
    }

    public void setPreferenceUser(String key, LoginUtil.User user) {
        SharedPreferences.Editor editor = preferences.edit();
        // Booleans are stored as booleans and every other value is cast to String, so a value of
        // another type throws here, before apply, and no entry of this call is written; entries
        // already stored under the key but absent from this user are left as they are.
        for (Object entry : user.getValues().entrySet()) {
            Map.Entry<?, ?> value = (Map.Entry<?, ?>) entry;
            String name = key + "." + value.getKey();
            if (value.getValue() instanceof Boolean) {
                editor.putBoolean(name, (Boolean) value.getValue());
            } else {
                editor.putString(name, (String) value.getValue());
            }
        }
        editor.apply();
    }

    /**
     * The user stored under the key, or null when none was.
     */
    public LoginUtil.User getPreferenceUser(String key) {
        LoginUtil.User user = null;
        for (Map.Entry<String, ?> value : preferences.getAll().entrySet()) {
            // The dot is part of the prefix, so with key "user" the entry "user.email" becomes the
            // value "email" (substring from index 5) while "users.email" is skipped.
            if (value.getKey().startsWith(key + ".")) {
                if (user == null) {
                    user = new LoginUtil.User();
                }
                user.setValue(value.getKey().substring(key.length() + 1), value.getValue());
            }
        }
        return user;
    }

    /**
     * Null when no recording was kept for that room.
     */
    public String getAudioTempRecoding(String issueId) {
        return preferences.getString(AUDIO_TEMP + issueId, null);
    }

    public void setAudioTempRecording(String issueId, String path) {
        preferences.edit().putString(AUDIO_TEMP + issueId, path).apply();
    }

    public void removeAudioTempRecoding(String issueId) {
        preferences.edit().remove(AUDIO_TEMP + issueId).apply();
    }

    public static class SPreferenceUtilException extends Exception {
        public SPreferenceUtilException(String message) {
            super(message);
        }
    }
}

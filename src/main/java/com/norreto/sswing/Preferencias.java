/*
 * Wraps one private SharedPreferences file with typed getters and setters, and stores objects as
 * Gson JSON strings. Each write uses its own editor and apply(), so later reads see it at once
 * while the disk write happens in the background. removeUsuarioConfig batches its removals in one
 * editor.
 */
package com.norreto.sswing;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The app's shared preferences: the content's settings, the session's data and the plans last
 * read from the backend.
 */
public class Preferencias {
    private static final String NAME = "escolar";
    private static final String VERSION_CONTENIDO = "version_contenido";
    private static final String TIME_ULTIMA_SINC_TIPOS_SUSCRIPCION = "time_ultima_sinc_tipos_suscripcion";
    /** What belongs to the logged-in user and goes with the session. */
    private static final String[] USUARIO_CONFIG = {"wizard_steps_plans", "one_signal_user_id"};

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public Preferencias(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent, which getGson relies on to tell a missing object.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key gives null rather than a default object. A stored string that isn't valid JSON
     * for type makes Gson throw.
     */
    public <T> T getGson(String key, Class<T> type) {
        String json = getString(key);
        return json == null ? null : gson.fromJson(json, type);
    }

    /**
     * Serializes with the shared Gson instance. A null value is written as the JSON text null,
     * which getGson reads back as null.
     */
    public void setGson(String key, Object value) {
        setString(key, gson.toJson(value));
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Clears only the keys in USUARIO_CONFIG in a single apply, and leaves the content version and
     * sync time in place.
     */
    public void removeUsuarioConfig() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : USUARIO_CONFIG) {
            editor.remove(key);
        }
        editor.apply();
    }

    public void setVersionContenido(String version) {
        setString(VERSION_CONTENIDO, version);
    }

    /** Minutes since 1970 of the plans' last sync, 0 when they never were. */
    public long getTimeUltimaSincTiposSuscripcion() {
        return preferences.getLong(TIME_ULTIMA_SINC_TIPOS_SUSCRIPCION, 0);
    }
}

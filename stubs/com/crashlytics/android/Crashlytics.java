/*
 * Stand-in for Crashlytics (crash reporting, not served by a registry): it writes what the app
 * reports to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "user email = " + email);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name = " + name);
    }
}

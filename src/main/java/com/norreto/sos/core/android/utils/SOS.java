/*
 * Sends exceptions both to Crashlytics and to logcat under the caller's tag.
 */
package com.norreto.sos.core.android.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.utils.CoreUtils;

public class SOS {

    public static void logException(String tag, Throwable throwable) {
        Crashlytics.logException(throwable);
        // Falls back to toString when the message is empty, so the logcat line still names the
        // exception class.
        Log.e(tag, CoreUtils.empty(throwable.getMessage()) ? throwable.toString() : throwable.getMessage(), throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        Crashlytics.log(Log.ERROR, tag, message);
        Crashlytics.logException(throwable);
        Log.e(tag, message, throwable);
    }

}

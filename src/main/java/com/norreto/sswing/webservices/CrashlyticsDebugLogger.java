/*
 * Sends each message to two sinks, the Crashlytics log and the Android console, each with its own
 * threshold taken as an enum ordinal. A message reaches a sink only when that sink's ordinal is
 * not above the ordinal of the message's level. The combined threshold lets callers ask through
 * d() and v() whether either sink would take a level before building costly messages.
 */
package com.norreto.sswing.webservices;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.webservices.logging.DebugLoggerInterface;
import com.norreto.sos.core.webservices.logging.LoggingInterceptor;

public class CrashlyticsDebugLogger implements DebugLoggerInterface {

    private final String TAG;

    private final int consoleLogLevel;
    private final int crashlyticsLogLevel;
    private final int logLevel;

    public CrashlyticsDebugLogger(String logId, LoggingInterceptor.LogLevel consoleLogLevel, LoggingInterceptor.LogLevel crashLogLevel) {
        TAG = logId;
        this.consoleLogLevel = consoleLogLevel.ordinal();
        this.crashlyticsLogLevel = crashLogLevel.ordinal();
        // The minimum means d() and v() are true if at least one sink accepts the level; e.g.
        // console set above DEBUG but Crashlytics set to DEBUG gives DEBUG's ordinal, so d()
        // returns true.
        logLevel = Math.min(this.consoleLogLevel, this.crashlyticsLogLevel);
    }

    @Override
    public void e(String message) {
        if (crashlyticsLogLevel <= LoggingInterceptor.LogLevel.ERROR.ordinal()) {
            Crashlytics.log(Log.ERROR, TAG, message);
        }
        if (consoleLogLevel <= LoggingInterceptor.LogLevel.ERROR.ordinal()) {
            Log.e(TAG, message);
        }
    }

    @Override
    public void e(String message, Exception throwable) {
        if (crashlyticsLogLevel <= LoggingInterceptor.LogLevel.ERROR.ordinal()) {
            Crashlytics.log(Log.ERROR, TAG, message);
            // Besides the text, the exception is recorded in Crashlytics as a non-fatal with its
            // stack trace.
            Crashlytics.logException(throwable);
        }
        if (consoleLogLevel <= LoggingInterceptor.LogLevel.ERROR.ordinal()) {
            Log.e(TAG, message, throwable);
        }
    }

    /**
     * Throwable overload, so errors that are not Exceptions can be logged the same way.
     */
    public void e(String message, Throwable throwable) {
        if (crashlyticsLogLevel <= LoggingInterceptor.LogLevel.ERROR.ordinal()) {
            Crashlytics.log(Log.ERROR, TAG, message);
            Crashlytics.logException(throwable);
        }
        if (consoleLogLevel <= LoggingInterceptor.LogLevel.ERROR.ordinal()) {
            Log.e(TAG, message, throwable);
        }
    }

    @Override
    public void d(String message) {
        if (crashlyticsLogLevel <= LoggingInterceptor.LogLevel.DEBUG.ordinal()) {
            Crashlytics.log(Log.DEBUG, TAG, message);
        }
        if (consoleLogLevel <= LoggingInterceptor.LogLevel.DEBUG.ordinal()) {
            Log.d(TAG, message);
        }
    }

    @Override
    public void v(String message) {
        if (crashlyticsLogLevel <= LoggingInterceptor.LogLevel.VERBOSE.ordinal()) {
            Crashlytics.log(Log.VERBOSE, TAG, message);
        }
        if (consoleLogLevel <= LoggingInterceptor.LogLevel.VERBOSE.ordinal()) {
            Log.v(TAG, message);
        }
    }

    /**
     * Not gated by either threshold; each call overwrites the key.
     */
    public void responseStatus(int statusCode) {
        // Keep the last response status code in Crashlytics
        Crashlytics.setInt("WEB_SERVICES_LAST_STATUS_CODE", statusCode);
    }

    /**
     * Uses the combined threshold, not either sink's own.
     */
    public boolean d() {
        return logLevel <= LoggingInterceptor.LogLevel.DEBUG.ordinal();
    }

    public boolean v() {
        return logLevel <= LoggingInterceptor.LogLevel.VERBOSE.ordinal();
    }
}

/*
 * Logging calls: errors, optionally with an exception, debug and verbose.
 */
package com.norreto.sos.core.webservices.logging;

public interface DebugLoggerInterface {
    void e(String message);

    void e(String message, Exception throwable);

    void d(String message);

    void v(String message);
}

package com.norreto.sos.core;

import com.norreto.sos.core.webservices.logging.DebugLoggerInterface;

/**
 * Holds the core's logger, set once by the application at start.
 */
public class SOSCore {
    private static DebugLoggerInterface logger;

    public static void init(DebugLoggerInterface debugLogger) {
        logger = debugLogger;
    }

    public static DebugLoggerInterface getLogger() {
        return logger;
    }
}

package com.norreto.sos.core.webservices.logging;

/**
 * Holds the log levels of the web services' loggers. A logger set to a level logs what is at that
 * level and above: a lower ordinal is more verbose.
 */
public class LoggingInterceptor {

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        ERROR,
        NONE
    }
}

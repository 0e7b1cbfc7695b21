/*
 * Checked exception the recorders throw when start or stop is misused or fails, optionally
 * wrapping the cause.
 */
package com.braranex.www.chat.core.util.mediarecorder;

public class MediaRecorderException extends Exception {
    public MediaRecorderException(String message) {
        super(message);
    }

    public MediaRecorderException(String message, Throwable cause) {
        super(message, cause);
    }
}

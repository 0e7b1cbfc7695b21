/* Stand-in for the video-call view's listener (the video service can't be had here). */
package com.sos.twilio;

public interface TwilioViewListener {
    void onDisconnect();
}

/*
 * Stand-in for the video-call view (the video service can't be had here): connecting to a room
 * shows the call's view; destroying it ends the call.
 */
package com.sos.twilio;

import android.app.Activity;
import android.view.View;

public class TwilioView {
    private final View container;
    private TwilioViewListener listener;
    private String room;

    public TwilioView(Activity activity, View container) {
        this.container = container;
    }

    public void setListener(TwilioViewListener listener) {
        this.listener = listener;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void connectToRoom(String accessToken, String roomName) {
        room = roomName;
        container.setVisibility(View.VISIBLE);
    }

    public void onDestroy() {
        if (room != null && listener != null) {
            room = null;
            listener.onDisconnect();
        }
    }
}

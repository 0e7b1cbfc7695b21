/*
 * Part of the Firebase Realtime Database stand-in: writes for when the client disconnects. The
 * in-process database never disconnects, so nothing is written.
 */
package com.google.firebase.database;

public class OnDisconnect {
    OnDisconnect() {
    }

    public void setValue(Object value) {
    }
}

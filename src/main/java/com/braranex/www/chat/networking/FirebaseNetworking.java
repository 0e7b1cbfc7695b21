package com.braranex.www.chat.networking;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Base of the chat's networking: the Firebase database that they all share.
 */
public abstract class FirebaseNetworking {

    protected static FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }

    public static void goOnline() {
        getDatabase().goOnline();
    }
}

/* Part of the Firebase Realtime Database stand-in: the database writes its own time in place of TIMESTAMP. */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}

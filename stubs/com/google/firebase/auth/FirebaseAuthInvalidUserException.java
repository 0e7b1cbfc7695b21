/* Part of the Firebase Authentication stand-in: the stand-in signs every user in, so it never raises this. */
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends Exception {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}

/*
 * Part of the Firebase Authentication stand-in: a Google id token of the Google sign-in stand-in
 * reads "google-id-token:<email>".
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private static final String PREFIX = "google-id-token:";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken.startsWith(PREFIX) ? idToken.substring(PREFIX.length()) : idToken);
    }
}

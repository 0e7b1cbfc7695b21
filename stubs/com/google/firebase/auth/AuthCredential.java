/* Part of the Firebase Authentication stand-in: a credential names the email it signs in. */
package com.google.firebase.auth;

public class AuthCredential {
    final String email;

    AuthCredential(String email) {
        this.email = email;
    }
}

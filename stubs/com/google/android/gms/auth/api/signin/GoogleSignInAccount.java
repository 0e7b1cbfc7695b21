/* Part of the Google sign-in stand-in: the account the sign-in screen chose. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String email, String givenName, String familyName) {
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Never null here; Google's returns null unless an id token was requested.
     */
    public String getIdToken() {
        return "google-id-token:" + email;
    }

    public String getDisplayName() {
        return givenName + " " + familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}

/* Part of the Google sign-in stand-in: the options change nothing here. */
package com.google.android.gms.auth.api.signin;

/**
 * Builder methods ignore their arguments, and build returns a fresh, empty options object.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}

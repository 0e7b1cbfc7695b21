/*
 * Stand-in for Google sign-in (a sign-in service, not served by a registry): the sign-in screen's
 * result names the account (extras "email", "given_name", "family_name"); its id token reads
 * "google-id-token:<email>", as the backend stand-in and the Firebase Auth stand-in read it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Google's status code of a sign-in that the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String email = data.getStringExtra("email");
        if (!email.contains("@")) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra("given_name"), data.getStringExtra("family_name")));
    }
}

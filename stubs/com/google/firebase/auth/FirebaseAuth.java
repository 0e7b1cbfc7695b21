/*
 * Stand-in for Firebase Authentication (a sign-in service, not served by a registry): every
 * sign-in succeeds, and the signed-in user is the email that the code signs in with (for a Google
 * credential, the email that the Google sign-in stand-in's token names).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return signIn(email);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signIn(email);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.email);
    }

    private Task<AuthResult> signIn(String email) {
        currentUser = new FirebaseUser(email);
        return Tasks.forResult(new AuthResult(currentUser));
    }
}

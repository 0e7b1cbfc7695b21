/*
 * First login step: the user either types an email, checked locally, or picks a Google account,
 * and both paths hand off to the hosting login activity through loginActivity while the loading
 * layout is shown. onCreate builds a Google sign-in client that asks for an ID token and the
 * email, then signs it out right away; update signs out again. The sign-in result comes back
 * through onActivityResult into handleSignInResult, which sorts failures by status code into a
 * connection message, a silent cancel, or a Crashlytics report plus an error message. showProgress
 * switches between the button row and the loading layout and disables the email field while busy.
 */
package com.norreto.sswing.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.activity.NewLoginActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.sos.escolar.R;
import com.ssgolftraining.android.BuildConfig;

public class LoginEmailFragment extends NewLoginActivity.LoginFragment implements View.OnClickListener {
    private static final String TAG = "LoginEmailFragment";
    /**
     * Request code matched in onActivityResult to recognise the Google sign-in result.
     */
    private static final int RC_GET_TOKEN = 9002;

    EditText txEmail;
    TextView txLoading;
    ProgressBar pbLoading;
    Button btSiguiente, btGoogle;
    View lyLoading, lyBotones;
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);
        // Clears any account left signed in on this client when the fragment is created; sign-out
        // runs asynchronously.
        googleSignOut();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login_email, container, false);

        // The build's version name suffix replaces the title only when it is non-empty; otherwise
        // the layout's own title stays.
        if(!CoreUtils.empty(BuildConfig.VERSION_NAME_SUFFIX)) {
            TextView tv = (TextView) view.findViewById(R.id.titleTV);
            tv.setText(BuildConfig.VERSION_NAME_SUFFIX);
        }

        txEmail = (EditText) view.findViewById(R.id.act_login_email);
        txEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                Log.d(TAG, "onEditorAction: " + textView.getId());
                // IME_NULL covers an Enter key press and IME_ACTION_NEXT the keyboard's next
                // action; both submit and consume the event, and any other action returns false so
                // default handling continues.
                if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_NEXT) {
                    buscarEmail();
                    return true;
                }
                return false;
            }
        });

        lyBotones = view.findViewById(R.id.act_login_lyBotones);
        btSiguiente = (Button) view.findViewById(R.id.act_login_btSiguiente);
        btSiguiente.setOnClickListener(this);
        btGoogle = (Button) view.findViewById(R.id.act_login_btGoogle);
        btGoogle.setOnClickListener(this);
        lyLoading = view.findViewById(R.id.act_login_lyLoading);
        pbLoading = (ProgressBar) view.findViewById(R.id.act_login_pbLoading);
        txLoading = (TextView) view.findViewById(R.id.act_login_txLoading);
        // Starts with the buttons visible and the email field enabled.
        showProgress(false);
        Preferencias preferencias = new Preferencias(getContext());
        // Prefills the field with the email stored under "login_user" when one is present.
        String savedEmail = preferencias.getString("login_user");
        if (!CoreUtils.empty(savedEmail)) {
            txEmail.setText(savedEmail);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId()==btSiguiente.getId()) {
            buscarEmail();
        } else if(view.getId()==btGoogle.getId()) {
            getGoogleIdToken();
        }
    }

    private void getGoogleIdToken() {
        // Progress is shown before the picker opens; every failure branch in handleSignInResult
        // hides it, while success leaves it on as the host activity continues the login.
        showProgress(true);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_GET_TOKEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_GET_TOKEN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // The result is handled whatever resultCode is, because a cancelled or failed picker
            // surfaces as an ApiException when the task result is read.
            handleSignInResult(task);
        }
    }


    /**
     * getResult throws ApiException on failure and sends control to the catch block. On success
     * the email is put in the field and, together with the ID token and given and family names,
     * passed to loginGoogle.
     */
    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        try {
            // Signed in successfully, continue with the login.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String email = account.getEmail();
            String idToken = account.getIdToken();
            String displayName = account.getDisplayName();
            String givenName = account.getGivenName();
            String familyName = account.getFamilyName();

            // Logs only whether a token arrived, not the token itself.
            Log.e(TAG, "GOOGLE TOKEN received: " + (idToken != null));
            Log.e(TAG, "displayName: " + displayName);
            Log.e(TAG, "familyName: " + familyName);
            Log.e(TAG, "givenName: " + givenName);

            txEmail.setText(email);
            loginActivity.loginGoogle(email, idToken, givenName, familyName);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            showProgress(false);
            Log.w(TAG, "handleSignInResult:error", e);
            int statusCode = e.getStatusCode();
            String message = e.getMessage();
            String statusCodeString = CommonStatusCodes.getStatusCodeString(statusCode);

            // These keys and the log line are recorded for every failure, including cancels and
            // network errors, while logException runs only in the final branch.
            Crashlytics.setInt("LoginEmailFragment.GoogleApiException.StatusCode", statusCode);
            Crashlytics.setString("LoginEmailFragment.GoogleApiException.Message", message);
            Crashlytics.setString("LoginEmailFragment.GoogleApiException.StatusCodeString", statusCodeString);
            Crashlytics.log("LoginEmailFragment.GoogleApiException { statusCode: " + statusCode + ", message: " + message + ", statusCodeString: " + statusCodeString);
            // Status 12501 gets the same handling as CANCELED: progress was already hidden above
            // and no message is shown.
            if (statusCode == CommonStatusCodes.NETWORK_ERROR) {
                //cannot connect to server
                AndroidUtils.mostrarErrorConexion(getContext());
            } else if (statusCode == CommonStatusCodes.CANCELED || statusCode == 12501) {
                // cancelo
            } else {
                Crashlytics.logException(e);
                AndroidUtils.mostrarError(getContext(), "No se pudo iniciar sesión con Google");
            }
        }
    }

    @Override
    public void update() {
        googleSignOut();
    }

    private void googleSignOut() {
        Log.i(TAG, "CALLING GOOGLE SIGNOUT");
        // The completion listener is bound to the activity and only logs; a failure is logged too
        // and does not change the screen.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.i(TAG, "GOOGLE SIGNOUT COMPLETED");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception task) {
                        Log.e(TAG, "onFailure", task);
                    }
                });
    }

    /**
     * Clears the previous error first, then checks for an empty field and next for a bad format,
     * setting the matching error and moving focus to the field. Only an email that passes both
     * checks turns on progress and goes to loginActivity.buscarEmail.
     */
    private void buscarEmail() {
        Log.e(TAG, "buscarEmail");
        // Reset errors.
        txEmail.setError(null);
        boolean cancel = false;

        View focusView = null;
        String email = txEmail.getText().toString();
        if (CoreUtils.empty(new Object[]{email})) {
            txEmail.setError(getString(R.string.error_field_required));
            focusView = txEmail;
            cancel = true;
        } else if (!CoreUtils.isEmailValid(email)) {
            txEmail.setError(getString(R.string.error_invalid_email));
            focusView = txEmail;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            showProgress(true);
            loginActivity.buscarEmail(email);
        }
    }

    @Override
    public void showProgress(int stringId) {
        txLoading.setText(stringId);
        showProgress(true);
    }

    @Override
    public void showProgress(boolean show) {
        txEmail.setEnabled(!show);
        if (show) {
            lyLoading.setVisibility(View.VISIBLE);
            pbLoading.setVisibility(View.VISIBLE);
            lyBotones.setVisibility(View.GONE);
        } else {
            lyLoading.setVisibility(View.GONE);
            pbLoading.setVisibility(View.GONE);
            lyBotones.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getChildTag() {
        return TAG;
    }
}

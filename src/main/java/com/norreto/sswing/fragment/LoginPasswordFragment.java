/*
 * Drives the password step of a login flow hosted by the enclosing login activity, which holds the
 * email and performs the actual sign-in. onCreateView binds the form and starts with the progress
 * overlay hidden. update() then fills in the email and, when that email matches the last stored
 * login user, restores the saved password and ticks the remember box. Submitting through the
 * button or the keyboard action runs a local password check, then passes the password and the
 * remember flag to the activity, which can drive the loading overlay through the two showProgress
 * methods. update() needs both the activity reference and the inflated views, and logs a non-fatal
 * exception when either is missing.
 */
package com.norreto.sswing.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.activity.NewLoginActivity;
import com.sos.escolar.R;

public class LoginPasswordFragment extends NewLoginActivity.LoginFragment
        implements View.OnClickListener {

    /**
     * Reused as the value returned by getChildTag as well as for log output.
     */
    private static final String TAG = "LoginPasswordFragment";
    public EditText txEmail, txPassword;
    public CheckBox chRecordarPass;
    View lyLoading;
    Button btSiguiente;
    View txRecuperar;
    TextView txLoading;

    public LoginPasswordFragment() {
        Log.e(TAG, "new LoginPasswordFragment");
    }

    @Override
    public void update() {
        // These defaults leave the password field empty and the remember box unchecked whenever no
        // stored password applies, for example when the email is empty or differs from the stored
        // user.
        String password = "";
        boolean chRecordarPassChecked = false;

        if ((loginActivity == null)) {
            Crashlytics.logException(
                    new RuntimeException("update called when loginActivity is null"));
        } else {
            if (!CoreUtils.empty(loginActivity.email)) {
                Preferencias preferencias = new Preferencias(getContext());
                String previousEmail = preferencias.getString("login_user");
                // A stored password is restored only for the same user: a matching login_user with
                // a non-empty login_pass fills the field and checks the box.
                if (loginActivity.email.equals(previousEmail)) {
                    String previousPWD = preferencias.getString("login_pass");
                    if (!CoreUtils.empty(previousPWD)) {
                        password = previousPWD;
                        chRecordarPassChecked = true;
                    }
                } else {
                    // Switching to a different email discards the stored password, so it is not
                    // offered for this or any later email.
                    preferencias.remove("login_pass");
                }
            }

            // txEmail is not checked here because onCreateView assigns it before txPassword, so a
            // non-null txPassword implies txEmail is set too.
            if ((txPassword == null) || (chRecordarPass == null)) {
                Crashlytics.logException(
                        new RuntimeException("update called when view isn't created"));
            } else {
                txPassword.setText(password);
                chRecordarPass.setChecked(chRecordarPassChecked);
                txEmail.setText(loginActivity.email);
                txPassword.requestFocus();
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(
                R.layout.fragment_login_password, container, false);

        txEmail = (EditText) view.findViewById(R.id.act_login_email);

        txPassword = (EditText) view.findViewById(R.id.act_login_txPassword);
        txPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is reported for the hardware Enter key and IME_ACTION_NEXT for the soft
                // keyboard action. Both submit instead of moving focus, and returning true
                // consumes the event.
                if ((id == EditorInfo.IME_ACTION_NEXT) || (id == EditorInfo.IME_NULL)) {
                    login();
                    return true;
                }
                return false;
            }
        });

        chRecordarPass = (CheckBox) view.findViewById(R.id.act_login_chRecordarPass);
        txRecuperar = view.findViewById(R.id.act_login_txRecuperarPassword);
        txRecuperar.setOnClickListener(this);

        btSiguiente = (Button) view.findViewById(R.id.act_login_btSiguiente);
        btSiguiente.setOnClickListener(this);

        lyLoading = view.findViewById(R.id.act_login_lyLoading);
        txLoading = view.findViewById(R.id.loading_text);

        // The fragment starts with the form enabled and the overlay hidden until the activity asks
        // for progress.
        showProgress(false);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.act_login_btSiguiente) {
            login();

        } else if (view.getId() == R.id.act_login_txRecuperarPassword) {
            // Password recovery is left entirely to the host activity; no state in this fragment
            // changes.
            loginActivity.recuperarPassword();
        }
    }

    /**
     * Only the password field is validated here; the email used for the login comes from the
     * activity's own state.
     */
    private void login() {
        Log.e(TAG, "login");

        boolean cancel = false;
        View focusView = null;

        // Reset errors.
        txPassword.setError(null);

        // Store values at the time of the login attempt.
        String password = txPassword.getText().toString();

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !CoreUtils.isPasswordValid(password)) {
            txPassword.setError(getString(R.string.error_invalid_pass));
            focusView = txPassword;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Nothing is persisted here; how the remember flag is used is up to the activity.
            loginActivity.login(password, chRecordarPass.isChecked());
        }
    }

    @Override
    public void showProgress(int resId) {
        txLoading.setText(resId);
        showProgress(true);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @Override
    public void showProgress(final boolean show) {
        // INVISIBLE rather than GONE keeps the overlay's space reserved in the layout while it is
        // hidden.
        lyLoading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        // While loading, input is disabled and both actions are removed, so no second submission
        // or recovery request can start.
        if (show) {
            txPassword.setEnabled(false);
            chRecordarPass.setEnabled(false);
            btSiguiente.setVisibility(View.GONE);
            txRecuperar.setVisibility(View.GONE);
        } else {
            txPassword.setEnabled(true);
            chRecordarPass.setEnabled(true);
            btSiguiente.setVisibility(View.VISIBLE);
            txRecuperar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getChildTag() {
        return TAG;
    }
}

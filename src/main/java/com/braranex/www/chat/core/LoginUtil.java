/*
 * Signs the device into Firebase Authentication and keeps the app's own User record in shared
 * preferences. The static login methods first check Google Play services, sign out any current
 * Firebase user, then block on the auth task with Tasks.await, so they must run off the main
 * thread; their failures become a LoginUtilException carrying a user-facing message. The singleton
 * instance separately caches a User: on stores it, off marks the stored one logged out, and
 * getUser loads it lazily from SPreferenceUtil under one key.
 */
package com.braranex.www.chat.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class LoginUtil {

    private static final String TAG = LoginUtil.class.getSimpleName();
    private static final String KEY_USER = "key.user";

    private static LoginUtil instance;
    private User user;

    private LoginUtil() {

    }

    /**
     * Any availability status other than SUCCESS throws, with the status code placed in the log
     * message.
     */
    private static void checkGooglePlayServices(Context context) throws LoginUtilException {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int apiAvail = api.isGooglePlayServicesAvailable(context);
        if (apiAvail != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)) {
                throw new LoginUtilException("isGooglePlayServicesAvailable returned " + apiAvail, "Compruebe su dispositivo\n\nEs necesario disponer de una versión actualizada de los servicios de Google Play");
            } else {
                throw new LoginUtilException("isGooglePlayServicesAvailable returned " + apiAvail, "Compruebe su dispositivo\n\nEs necesario disponer de una versión actualizada de los servicios de Google Play");
            }
        }
    }

    /**
     * Creates the account with email and password and is reached only from login when the address
     * has no account. A failed or interrupted wait and a null user all become a
     * LoginUtilException.
     */
    private static void register(Context context, String email, String pass) throws LoginUtilException {
        checkGooglePlayServices(context);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            auth.signOut();
        }
        Task<AuthResult> createTask = auth.createUserWithEmailAndPassword(email, pass);
        try {
            AuthResult authResult = Tasks.await(createTask);
            if (authResult.getUser() == null) {
                throw new LoginUtilException("createUserWithEmailAndPassword returned null user for email: " + email, "No se pudo completar el registro");
            }
        } catch (ExecutionException e) {
            throw new LoginUtilException(e, "No se pudo completar el registro");
        } catch (InterruptedException e) {
            throw new LoginUtilException(e, "No se pudo completar el registro");
        }
    }

    /**
     * Exchanges a Google ID token for a Firebase credential, with the access token passed as null;
     * email appears only in the error text.
     */
    public static void loginGoogleToken(Context context, String email, String googleToken) throws LoginUtilException {
        AuthCredential credential = GoogleAuthProvider.getCredential(googleToken, null);
        checkGooglePlayServices(context);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() != null) {
            auth.signOut();
        }
        Task<AuthResult> loginTask = auth.signInWithCredential(credential);
        try {
            AuthResult authResult = Tasks.await(loginTask);
            if (authResult.getUser() == null) {
                throw new LoginUtilException("signInWithEmailAndPassword returned null user for email: " + email, "No se pudo iniciar sesión");
            }
        } catch (ExecutionException e) {
            throw new LoginUtilException(e, "No se pudo iniciar sesión");
        } catch (InterruptedException e) {
            throw new LoginUtilException(e, "No se pudo iniciar sesión");
        }
    }

    /**
     * If the cause of the failure is FirebaseAuthInvalidUserException, the same credentials are
     * used to register instead, so a first login with a new address creates the account; any other
     * failure throws.
     */
    public static void login(Context context, String email, String pass) throws LoginUtilException {
        checkGooglePlayServices(context);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Signing out first means a failed sign-in leaves no earlier session active.
        if (auth.getCurrentUser() != null) {
            auth.signOut();
        }
        Task<AuthResult> loginTask = auth.signInWithEmailAndPassword(email, pass);
        try {
            AuthResult authResult = Tasks.await(loginTask);
            if (authResult.getUser() == null) {
                throw new LoginUtilException("signInWithEmailAndPassword returned null user for email: " + email, "No se pudo iniciar sesión\n\nSi el problema persiste, contacte con un administrador");
            }
        } catch (ExecutionException e) {
            if (e.getCause() instanceof FirebaseAuthInvalidUserException) {
                register(context, email, pass);
            } else {
                throw new LoginUtilException(e, "No se pudo iniciar sesión\n\nSi el problema persiste, contacte con un administrador");
            }
        } catch (InterruptedException e) {
            throw new LoginUtilException(e, "No se pudo iniciar sesión\n\nSi el problema persiste, contacte con un administrador");
        }
    }

    /**
     * Created lazily on first call and shared afterwards.
     */
    public static LoginUtil getInstance() {
        if (instance == null) {
            instance = new LoginUtil();
        }
        return instance;
    }

    /**
     * A null user is treated as logging out. The user is written to preferences before it is
     * cached, so a failed write leaves the cached user unchanged; every failure is logged and
     * rethrown wrapped.
     */
    public void on(User user) throws LoginUtilException {
        if (user == null) {
            off();
            return;
        }

        try {
            SPreferenceUtil.getInstance().setPreferenceUser(KEY_USER, user);
            this.user = user;
        } catch (SPreferenceUtil.SPreferenceUtilException e) {
            Log.e(TAG, "on", e);
            throw new LoginUtilException(e);
        } catch (Exception e) {
            Log.e(TAG, "on", e);
            throw new LoginUtilException(e);
        }
    }

    /**
     * Reloads the stored user rather than relying on the cache, clears its login flag and writes
     * it back, replacing the cached field with that copy.
     */
    public void off() throws LoginUtilException {
        try {
            user = SPreferenceUtil.getInstance().getPreferenceUser(KEY_USER);
            user.setLogin(false);
            SPreferenceUtil.getInstance().setPreferenceUser(KEY_USER, user);
        } catch (SPreferenceUtil.SPreferenceUtilException e) {
            Log.e(TAG, "off", e);
            throw new LoginUtilException(e);
        } catch (Exception e) {
            Log.e(TAG, "off", e);
            throw new LoginUtilException(e);
        }
    }

    /**
     * Preferences are read only while the cache is empty; after on, off or a first read, later
     * calls return the same object.
     */
    public User getUser() throws LoginUtilException {
        try {
            if (user == null) {
                user = SPreferenceUtil.getInstance().getPreferenceUser(KEY_USER);
            }
            return user;
        } catch (SPreferenceUtil.SPreferenceUtilException e) {
            Log.e(TAG, "getUser", e);
            throw new LoginUtilException(e);
        } catch (Exception e) {
            Log.e(TAG, "getUser", e);
            throw new LoginUtilException(e);
        }
    }

    /**
     * Plain record of email, username and login flag, converted to and from a string-keyed map
     * through getValues and setValue.
     */
    public static class User {

        private static final String KEY_USER_EMAIL = "key.user.email";
        private static final String KEY_USER_USERNAME = "key.user.username";
        private static final String KEY_USER_IS_LOGIN = "key.user.login";

        private String email;
        private String username;
        /**
         * Defaults to false for users built with the no-argument constructor until setValue or
         * setLogin changes it.
         */
        private Boolean login = false;

        public User() {

        }

        public User(String email, String username, Boolean login) {
            this.email = email;
            this.username = username;
            this.login = login;
        }

        public String getEmail() {
            return email;
        }

        public String getUsername() {
            return username;
        }

        public Boolean isLogin() {
            return login;
        }

        public void setLogin(Boolean login) {
            this.login = login;
        }

        /**
         * Public and reused: getValues refreshes the three entries and returns this same map, so
         * callers share it and can change it.
         */
        public Map<String, Object> values = new HashMap<>();

        /**
         * Get values in a map
         *
         * @return Map
         */
        public Map getValues() {
            values.put(KEY_USER_EMAIL, email);
            values.put(KEY_USER_USERNAME, username);
            values.put(KEY_USER_IS_LOGIN, isLogin());
            return values;
        }

        /**
         * Set the field that matches the key
         *
         * @param key String
         * @param obj Object
         */
        public void setValue(String key, Object obj) {
            // Unknown keys are ignored; a value of the wrong type for a known key throws
            // ClassCastException.
            switch (key) {
                case KEY_USER_EMAIL:
                    email = (String) obj;
                    break;
                case KEY_USER_USERNAME:
                    username = (String) obj;
                    break;
                case KEY_USER_IS_LOGIN:
                    login = (Boolean) obj;
                    break;
            }
        }
    }

    /**
     * userMessage is null when the exception-only constructor is used, so callers that show it
     * need a fallback.
     */
    public static class LoginUtilException extends Exception {

        public String userMessage;

        public LoginUtilException(String logMessage, String userMessage) {
            super(logMessage);
            this.userMessage = userMessage;
        }

        public LoginUtilException(Exception e) {
            super(e);
        }

        public LoginUtilException(Exception e, String userMessage) {
            super(e);
            this.userMessage = userMessage;
        }
    }
}

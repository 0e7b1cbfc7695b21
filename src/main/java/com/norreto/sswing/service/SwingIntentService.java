/*
 * Runs the app's background work as one intent service. Static start methods pack an action and
 * extras into an explicit intent, and onHandleIntent dispatches on the action. The login asks for
 * a nonce if none was given, then gets a cookie with either a password or a Google token. It
 * stores the cookie, saves the login fields, signs in to the chat and completes the login. Its
 * progress and errors go out as STATE_LOGIN and STATE_SINCRONIZAR_CONTENIDO broadcasts. The other
 * actions call the backend with the cookie stored in the DB.
 */
package com.norreto.sswing.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.braranex.www.chat.core.LoginUtil;
import com.google.gson.JsonSyntaxException;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.service.CoreIntentService;
import com.norreto.sos.core.android.utils.SOS;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.webservices.Nonce;
import com.norreto.sos.core.webservices.ValidateAuthCookie;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.CommonSOSApp;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.Procesos;

import java.io.IOException;

import retrofit2.Response;

/**
 * The app's work in the background: the login (which then signs in to the chat and syncs the
 * content), the session's check, the push id, the chat's calls to the backend and the plans' sync.
 * The login tells its progress with the STATE_LOGIN and STATE_SINCRONIZAR_CONTENIDO broadcasts.
 */
public class SwingIntentService extends CoreIntentService {
    private static final String TAG = "SwingIntentService";

    public static final String STATE_LOGIN = "com.norreto.sswing.action.STATE_LOGIN";
    public static final String STATE_SINCRONIZAR_CONTENIDO = "com.norreto.sswing.action.STATE_SINCRONIZAR_CONTENIDO";

    private static final String ACTION_LOGIN = "com.norreto.sswing.action.LOGIN";
    private static final String ACTION_LOGIN_GOOGLE = "com.norreto.sswing.action.LOGIN_GOOGLE";
    private static final String ACTION_VALIDATE_AUTH_COOKIE = "com.norreto.sswing.action.VALIDATE_AUTH_COOKIE";
    private static final String ACTION_UPDATE_PUSH_NOTIFICATION_USER_ID = "com.norreto.sswing.action.UPDATE_PUSH_NOTIFICATION_USER_ID";
    private static final String ACTION_CLOSE_ISSUE = "com.norreto.sswing.action.CLOSE_ISSUE";
    private static final String ACTION_RATE_AN_ISSUE = "com.norreto.sswing.action.RATE_AN_ISSUE";
    private static final String ACTION_RECOMMEND_APP = "com.norreto.sswing.action.RECOMMEND_APP";

    /**
     * EXTRA_ID carries the push id for the push action and the issue id for the issue actions;
     * each intent holds only one action, so they never clash.
     */
    private static final String EXTRA_NONCE = "nonce";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_PASSWORD = "password";
    private static final String EXTRA_GOOGLE_TOKEN = "google_token";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_PREVIOUS_ID = "previous_id";
    private static final String EXTRA_VALUE = "value";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_RECORDAR = "recordar";

    public SwingIntentService() {
        super(TAG);
    }

    /**
     * Setting the class makes the intent explicit, so it reaches this service whatever action
     * string it carries.
     */
    private static void start(Context context, Intent intent) {
        context.startService(intent.setClass(context, SwingIntentService.class));
    }

    /**
     * @param recordarPassword true to keep the password for the next login (the login's "remember").
     */
    public static void startLogin(Context context, String nonce, String email, String password, boolean recordarPassword) {
        start(context, new Intent(ACTION_LOGIN).putExtra(EXTRA_NONCE, nonce).putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_PASSWORD, password).putExtra(EXTRA_RECORDAR, recordarPassword));
    }

    public static void startLoginGoogle(Context context, String nonce, String email, String googleToken) {
        start(context, new Intent(ACTION_LOGIN_GOOGLE).putExtra(EXTRA_NONCE, nonce).putExtra(EXTRA_EMAIL, email)
                .putExtra(EXTRA_GOOGLE_TOKEN, googleToken));
    }

    public static void startValidateAuthCookie(Context context) {
        start(context, new Intent(ACTION_VALIDATE_AUTH_COOKIE));
    }

    public static void startUpdatePushNotificationUserId(Context context, String userId, String previousUserId) {
        start(context, new Intent(ACTION_UPDATE_PUSH_NOTIFICATION_USER_ID).putExtra(EXTRA_ID, userId)
                .putExtra(EXTRA_PREVIOUS_ID, previousUserId));
    }

    public static void startCloseIssue(Context context, String issueId, String clientEmail, String supportChannel) {
        start(context, new Intent(ACTION_CLOSE_ISSUE).putExtra(EXTRA_ID, issueId).putExtra(EXTRA_EMAIL, clientEmail)
                .putExtra(EXTRA_TEXT, supportChannel));
    }

    public static void startRateAnIssue(Context context, String issueId, int stars, String comments, String channel) {
        start(context, new Intent(ACTION_RATE_AN_ISSUE).putExtra(EXTRA_ID, issueId).putExtra(EXTRA_VALUE, stars)
                .putExtra(EXTRA_TEXT, comments));
    }

    public static void startRecommendApp(Context context, String clientEmail) {
        start(context, new Intent(ACTION_RECOMMEND_APP).putExtra(EXTRA_EMAIL, clientEmail));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The base class handles the intent first, and null intents or actions are then dropped.
        super.onHandleIntent(intent);
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Only the issue, rating and recommend calls and the cookie check can reach this catch.
        // The login catches its own errors and reports them as broadcasts instead.
        try {
            switch (intent.getAction()) {
                case ACTION_LOGIN:
                // Both login actions share one method, which tells them apart by whether the
                // Google token extra is present.
                case ACTION_LOGIN_GOOGLE:
                    login(intent);
                    break;
                case ACTION_VALIDATE_AUTH_COOKIE:
                    validateAuthCookie();
                    break;
                case ACTION_UPDATE_PUSH_NOTIFICATION_USER_ID:
                    Procesos.updatePushNotificationUserId(this, intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_PREVIOUS_ID));
                    break;
                case ACTION_CLOSE_ISSUE:
                    // Each backend call reads the stored cookie at handling time, not at the time
                    // the intent was sent.
                    WebServices.closeIssue(DB.getAuthCookie(this), intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_EMAIL));
                    break;
                case ACTION_RATE_AN_ISSUE:
                    WebServices.rateAnIssue(DB.getAuthCookie(this), intent.getStringExtra(EXTRA_ID),
                            intent.getIntExtra(EXTRA_VALUE, 0), intent.getStringExtra(EXTRA_TEXT));
                    break;
                case ACTION_RECOMMEND_APP:
                    WebServices.rateApp(DB.getAuthCookie(this), intent.getStringExtra(EXTRA_EMAIL));
                    break;
                default:
                    Log.w(TAG, "Unknown action: " + intent.getAction());
            }
        } catch (IOException e) {
            SOS.logException(TAG, intent.getAction(), e);
        }
    }

    /**
     * Logs in on the backend, keeps the cookie, signs in to the chat and syncs the content.
     */
    private void login(Intent intent) {
        notificarEstado(STATE_LOGIN, STATE_ACTION_START);
        String email = intent.getStringExtra(EXTRA_EMAIL);
        String googleToken = intent.getStringExtra(EXTRA_GOOGLE_TOKEN);
        try {
            Nonce nonce = new Nonce();
            nonce.nonce = intent.getStringExtra(EXTRA_NONCE);
            // A caller that passes a null nonce makes the service fetch a login nonce from the
            // backend first.
            if (nonce.nonce == null) {
                nonce = WebServices.getLoginNonce().body();
            }
            Response<AuthCookie> response = googleToken == null
                    ? WebServices.login(nonce, email, intent.getStringExtra(EXTRA_PASSWORD))
                    : WebServices.getAuthCookieGoogleToken(nonce, email, googleToken);
            AuthCookie cookie = response.body();
            // A failed HTTP answer or an empty body both report error_servidor. A cookie the
            // backend marks invalid reports its own error message, or error_servidor when it has
            // none.
            if (!response.isSuccess() || cookie == null) {
                notificarError(STATE_LOGIN, "error_servidor");
                return;
            }
            if (!cookie.isValid()) {
                notificarError(STATE_LOGIN, cookie.error == null ? "error_servidor" : cookie.error.message);
                return;
            }
            // The cookie is stored before the chat login and the content sync, and the DB is
            // closed even if storing throws.
            DB db = DB.newInstance(this);
            try {
                db.authCookie.setAuthCookie(cookie);
            } finally {
                db.close();
            }
            Preferencias preferencias = new Preferencias(this);
            preferencias.setString("login_user", email);
            // With remember off, any password kept from an earlier login is removed.
            if (intent.getBooleanExtra(EXTRA_RECORDAR, false)) {
                preferencias.setString("login_pass", intent.getStringExtra(EXTRA_PASSWORD));
            } else {
                preferencias.remove("login_pass");
            }
            // A chat login failure is only logged, so the backend login still completes and the
            // content sync still runs.
            try {
                if (googleToken == null) {
                    LoginUtil.login(this, email, intent.getStringExtra(EXTRA_PASSWORD));
                } else {
                    LoginUtil.loginGoogleToken(this, email, googleToken);
                }
            } catch (LoginUtil.LoginUtilException e) {
                SOS.logException(TAG, "login.chat", e);
            }
            // The sync's start is broadcast before completarLogin, and the login's done only after
            // it, so listeners see the login finish last.
            notificarEstado(STATE_SINCRONIZAR_CONTENIDO, STATE_ACTION_START);
            Procesos.completarLogin(this, cookie, true);
            notificarEstado(STATE_LOGIN, STATE_ACTION_DONE);
        } catch (JsonSyntaxException e) {
            SOS.logException(TAG, e);
            notificarError(STATE_LOGIN, "error_respuesta_servidor");
        } catch (IOException e) {
            SOS.logException(TAG, e);
            notificarError(STATE_LOGIN, "error_conexion");
        } catch (Exception e) {
            SOS.logException(TAG, e);
            notificarError(STATE_LOGIN, "error_aplicacion");
        }
    }

    /**
     * With no stored cookie, nothing is checked.
     */
    private void validateAuthCookie() throws IOException {
        AuthCookie cookie = DB.getAuthCookie(this);
        if (cookie == null) {
            return;
        }
        Response<ValidateAuthCookie> response = WebServices.validateAuthCookie(cookie);
        // The session is closed only when the backend answers successfully and says the cookie is
        // invalid; a failed or empty answer keeps the session.
        if (response.isSuccess() && response.body() != null && !response.body().valid) {
            CommonSOSApp.cerrarSesion(this);
        }
    }
}

package com.sos.escolar;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.webservices.Nonce;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.service.SwingIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric: the backend stand-in the app talks to, and the services it
 * starts, run as the system would run them.
 */
public final class AppHost {
    private static BackendStandIn backend;

    private AppHost() {
    }

    /** Starts the backend stand-in once and points the app at it; call before the app is created. */
    public static BackendStandIn backend() throws IOException {
        if (backend == null) {
            backend = BackendStandIn.start();
        }
        System.setProperty(WebServices.BASE_URL_PROPERTY, backend.baseUrl());
        return backend;
    }

    /**
     * A new user of the backend, logged in through the app's own login (the cookie stored and the
     * content synced).
     */
    public static AuthCookie loggedIn(String email) throws IOException {
        Nonce nonce = WebServices.getRegisterNonce().body();
        WebServices.register(nonce, "Ana Ruiz", email, "Ana Ruiz", "secreta1", "Ana", "Ruiz");
        return loggedIn(email, "secreta1");
    }

    /** A user that the backend knows, logged in through the app's own login. */
    public static AuthCookie loggedIn(String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        SwingIntentService.startLogin(app, null, email, password, false);
        waitFor("the login", () -> {
            DB db = DB.newInstance(app);
            try {
                AuthCookie cookie = db.authCookie.getAuthCookie();
                return cookie != null && cookie.user != null && email.equals(cookie.user.email) && db.categoria.countSilabus() > 0;
            } finally {
                db.close();
            }
        });
        return DB.getAuthCookie(app);
    }

    /** The message of the app's latest dialog while it shows one with a message; a progress dialog has none. */
    public static String latestDialogMessage() {
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the services that the app started. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the app finish the work that it started (its tasks, their answers on the main looper, its services),
     * so that none of it reaches the next test; every test ends with it.
     */
    public static void finishWork() {
        waitFor("the app's work", () -> {
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
                    return false;
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    return false;
                }
            }
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
        });
    }

    /** Lets the app work (main looper, services, background tasks) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            runServices();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

/*
 * Application base class that, on creation, sets up crash reporting, core and web-service logging,
 * the chat module, push notifications and shared preferences, in that order. It also supplies the
 * login, cookie-validation and subscription screens that the core expects. The static cerrarSesion
 * helper ends a session in four steps: it logs the chat user off, deletes the stored auth cookie,
 * removes the user config, then sends a local invalid-cookie broadcast. The push-notification
 * object is a lazily built static shared by all callers. A visibility flag is set and cleared by
 * activities through activityResumed and activityPaused.
 */
package com.norreto.sswing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.SOSCore;
import com.norreto.sos.core.android.SOSCoreApp;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.tapsteps.TapEvents;
import com.norreto.sos.core.android.tapsteps.TapStep;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sos.core.webservices.logging.LoggingInterceptor;
import com.norreto.sswing.activity.DossierSuscripcionActivity;
import com.norreto.sswing.activity.NewLoginActivity;
import com.norreto.sswing.push.IOneSignalHandler;
import com.norreto.sswing.push.OneSignalHandler;
import com.norreto.sswing.push.OneSignalPushNotifications;
import com.norreto.sswing.service.SwingIntentService;
import com.norreto.sswing.webservices.CrashlyticsDebugLogger;
import com.norreto.sswing.webservices.CrashlyticsLoggingInterceptor;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.LoginUtil;
import com.braranex.www.chat.core.SPreferenceUtil;
import com.braranex.www.chat.networking.PersonalNetworking;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public abstract class CommonSOSApp extends SOSCoreApp {
    private static final String TAG = "SwingApp";

    public static final int ID_CATEGORIA_CHAT_CLIENTE = 2000;

    public static final String CATEGORIA_CHAT_CLIENTE = "_internal_chat_cliente";
    public static final String CATEGORIA_CHAT_TUTOR = "_internal_chat_tutor";
    public static final String CATEGORIA_GAUSS = "gauss";
    public static final String CATEGORIA_CUPOLIA = "cupolia";

    /**
     * Reflects only what the activities report through activityResumed and activityPaused.
     */
    private boolean activityVisible;

    /**
     * Created by the first getPushNotifications call, using the context that call passes.
     */
    private static OneSignalPushNotifications pushNotifications;

    // Logs the file tree below "from" with sizes in KB, indented by depth
    @SuppressWarnings("unused")
    private void listar(int indent, File from) {
        final String indentStr;

        // A new char array holds '\0' in every slot, and each is replaced by a space; indent 3
        // gives "   ".
        indentStr = new String(new char[indent]).replace('\0', ' ');
        File[] files = from.listFiles();

        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is logged.
        if(files != null) {
            for (File f : files) {
                String path = f.getAbsolutePath();
                // The size is in whole KB, truncated: a 1500-byte file logs 1.
                Log.d(TAG, indentStr + path + " -- " + (f.length() / 1024));

                // Recursion indents each deeper level by one more space.
                if (f.isDirectory())
                    listar(indent + 1, f);
            }
        }
    }

    @Override
    public void onCreate() {
        // The base class is initialised before any of the setup below runs.
        super.onCreate();

        // Lets AppCompat inflate vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Set up Crashlytics
        Fabric.with(this, new Crashlytics());

        // Fabric is set up on the line above, so the Crashlytics-backed core logger already has a
        // place to send its output.
        SOSCore.init(new CrashlyticsDebugLogger("SOSCore",
                LoggingInterceptor.LogLevel.VERBOSE,
                LoggingInterceptor.LogLevel.VERBOSE));

        // Subclasses can replace the chat setup by overriding iniciarChat.
        iniciarChat();
        iniciarWebServices();
        iniciarPushNotifications();

        SPreferenceUtil.initSPreference(this);
    }

    @Override
    public void onTerminate(){
        // Marks the chat user offline before the base class terminates; on Android this callback
        // only runs in emulated processes, not on real devices.
        PersonalNetworking.getInstance().setOffline();
        super.onTerminate();
    }

    protected void iniciarChat() {
        SOSChat.init(new CommonSOSChatConfig(this));
    }

    @Override
    public void startLogin(Activity from, boolean finishAfter){
        NewLoginActivity.start(from, finishAfter);
    }

    // Others methods ///////////////////////////////////////////////////////////////////////////
    private void iniciarWebServices() {
        // Unlike the core logger, which uses VERBOSE for both, this logger uses NONE for the first
        // level and VERBOSE for the second.
        CrashlyticsDebugLogger logger = new CrashlyticsDebugLogger("WebServices",
                LoggingInterceptor.LogLevel.NONE,
                LoggingInterceptor.LogLevel.VERBOSE);

        // Every web-service call passes through the Crashlytics interceptor; the backend base
        // address and a fixed identifier string are also registered here.
        WebServices.init(
                new CrashlyticsLoggingInterceptor(logger),
                "https://backend.example/api/",
                "escolar");
    }

    @Override
    public void startValidateAuthCookie(Context context) {
        // The application is passed instead of the given context, so starting the service does not
        // depend on the caller's lifetime.
        SwingIntentService.startValidateAuthCookie(this);
    }

    public static void cerrarSesion(Context context) {
        Crashlytics.log(Log.DEBUG, TAG, "cerrarSesion()");
        // If the chat logout fails, the error is reported and the rest of the session teardown
        // still runs.
        try {
            LoginUtil.getInstance().off();
        } catch (LoginUtil.LoginUtilException e) {
            Crashlytics.logException(e);
        }



        DB db = DB.newInstance(context);
        try {
            db.authCookie.deleteAuthCookie();
        } catch (Exception e) {
            Log.e(TAG, "cerrarSesion", e);
        } finally {
            // The DB is closed in finally, so it is released even when deleting the cookie throws.
            db.close();
        }
        new Preferencias(context).removeUsuarioConfig();

        // Listeners registered with LocalBroadcastManager for this action are told the session is
        // gone.
        Intent intent = new Intent("com.norreto.sswing.action.INVALID_COOKIE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);    }

    /**
     * Result shape: "pkg (Maker, Model, Brand, Android 9/28 Version 2.1)", where the version name
     * comes from the package info.
     */
    public static String getUserAgentString(Context context) {
        String appName = context.getPackageName();
        String appVersion = "unknown";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appName, 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure, appVersion stays "unknown" and the string is still built.
            System.out.println("Unable to get packageInfo: " + e.getMessage());
        }

        return appName + " (" + Build.MANUFACTURER + ", "
                + Build.MODEL + ", " + Build.BRAND + ", Android " + Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK_INT + " Version " +
                appVersion + ")";
    }

    private void iniciarPushNotifications(){
        // The handler comes from the overridable getOneSignalHandler, so subclasses can supply
        // their own.
        getPushNotifications(this).iniciar(getOneSignalHandler());
    }
    
    protected IOneSignalHandler getOneSignalHandler(){
        return new OneSignalHandler(getApplicationContext());
    }
    
    public static OneSignalPushNotifications getPushNotifications(Context context){
        if(pushNotifications == null){
            pushNotifications = new OneSignalPushNotifications(context);
        }
        return pushNotifications;
    }
    // Getters and Setters //////////////////////////////////////////////////////////////////////
    public TapStep findTapStepByExtra(TapEvents.EVENTS evento, String type) {
        // Linear scan that returns the first step whose event and extra both match. A null type
        // throws, and a step with a null extra never matches.
        for(TapStep tapStep:getTapSteps()) {
            if(tapStep.event.equals(evento) && type.equals(tapStep.extra)) {
                return tapStep;
            }
        }

        return null;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void activityResumed() {
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }

    @Override
    public Class getDossierSusciptionActivityClass() {
        return DossierSuscripcionActivity.class;
    }
}

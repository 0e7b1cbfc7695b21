/*
 * Runs a paged login and registration flow. The user's email is first probed against the login
 * service to decide whether the next page asks for a password or starts registration. A login
 * nonce is fetched when the activity is created and handed to the email probe through a one-slot
 * queue. The probe itself blocks on a second one-slot queue until an email is offered. Password
 * and Google logins are delegated to SwingIntentService, whose progress returns as local
 * broadcasts while the activity is resumed. Registration runs in RegistrarTask, and each
 * ActualizarPerfilTask waits on that task's lock before sending profile data, so profile updates
 * reach the server after the account exists.
 */
package com.norreto.sswing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.android.utils.SOS;
import com.norreto.sos.core.android.view.CustomViewPager;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.webservices.Nonce;
import com.norreto.sos.core.webservices.ResultadoSuccess;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.Procesos;
import com.norreto.sswing.SwingApp;
import com.norreto.sswing.adapter.LoginPagerAdapter;
import com.norreto.sswing.service.SwingIntentService;
import com.norreto.sswing.utils.Utils;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.sos.escolar.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import retrofit2.Response;

public class NewLoginActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private final static String TAG = "NewLoginActivity";
    private static final String ARG_COMPLETAR_DATOS_PERFIL = "completar_datos_perfil";

    private static final int REQUEST_CODE_GOOGLE = 3;
    private LoginPagerAdapter mSectionsPagerAdapter;
    private CustomViewPager mViewPager;
    private GetLoginNonceTask getLoginNonceTask;
    private BuscarEmailTask buscarEmailTask = null;
    private RecuperarPasswordTask recuperarPasswordTask = null;
    private RegistrarTask registrarTask = null;
    private String nonceNumber;
    private String password;
    private Dialog dialogRecuperarPassword;
    public String email;
    public String googleToken;
    public boolean completarDatosPerfil;
    public Map<String, String> profileData = new HashMap<>();
    private LoginFragment currentFragment;
    private MODO modo = null;
    private AuthCookie authCookie;
    /**
     * Turns SwingIntentService status broadcasts into UI changes. Status 2 opens MainActivity and
     * closes this screen, -1 shows an error, and 1 shows a progress message. A missing status
     * reads as 0 and matches no case, so it is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive" + intent);
            String action = intent.getAction();
            int status = intent.getIntExtra("com.norreto.sswing.extra.STATUS", 0);
            switch (status) {
                case 2: // finalizado
                    if ("com.norreto.sswing.action.STATE_LOGIN".equals(action)) {
                        MainActivity.start(NewLoginActivity.this, true);
                        NewLoginActivity.this.finish();
                    }
                    break;
                case -1: // error
                    if ("com.norreto.sswing.action.STATE_LOGIN".equals(action)) {
                        String error = intent.getStringExtra("com.norreto.sswing.extra.ERROR");
                        // The server's unknown-email error switches the pager to registration mode
                        // and opens the first registration page instead of showing an error. The
                        // remaining errors are fixed keys mapped to string resources, and anything
                        // else is shown verbatim.
                        if (error.contains("No such email in database")) {
                            modo = MODO.REGISTRO;
                            NewLoginActivity.this.setModoRegistro(true);
                            irPagina(1);
                        } else if ("error_conexion".equals(error)) {
                            AndroidUtils.mostrarErrorConexion(NewLoginActivity.this);
                        } else if ("error_servidor".equals(error)) {
                            AndroidUtils.mostrarError(NewLoginActivity.this, R.string.error_servidor);
                        } else if ("error_aplicacion".equals(error)) {
                            AndroidUtils.mostrarError(NewLoginActivity.this, R.string.error_aplicacion);
                        } else if ("error_respuesta_servidor".equals(error)) {
                            AndroidUtils.mostrarError(NewLoginActivity.this, R.string.error_respuesta_servidor);
                        } else {
                            AndroidUtils.mostrarError(NewLoginActivity.this, error);
                        }
                        NewLoginActivity.this.showProgress(false);
                    }
                    break;
                case 1: // en curso
                    if ("com.norreto.sswing.action.STATE_LOGIN".equals(action)) {
                        NewLoginActivity.this.showProgress(R.string.iniciando_sesion);
                    } else if ("com.norreto.sswing.action.STATE_SINCRONIZAR_CONTENIDO".equals(action)) {
                        NewLoginActivity.this.showProgress(R.string.sincronizando);
                    }
                    break;
            }
        }
    };
    /**
     * Holds the last string resource passed to showProgress(int), so finishProfileData can repeat
     * it. Zero means no message has been shown yet.
     */
    int currentProgress = 0;
    /**
     * Error codes are negative so callers can test success with resultado >= 0. GetLoginNonceTask
     * uses 0 as success, and BuscarEmailTask uses 1 and 2 as its successful outcomes.
     */
    private final int RESULTADO_ERROR_CONEXION = -1;
    private final int RESULTADO_ERROR_APLICACION = -2;
    private final int RESULTADO_ERROR_SERVIDOR = -3;
    private final int RESULTADO_ERROR_RESPUESTA_SERVIDOR = -4;

    /**
     * The flag selects profile-completion mode, where an already stored session is reused to fill
     * in missing profile data instead of logging in.
     */
    public static void start(Activity activity, boolean completarDatosPerfil) {
        Intent intent = new Intent(activity, NewLoginActivity.class);
        intent.putExtra(ARG_COMPLETAR_DATOS_PERFIL, completarDatosPerfil);
        activity.startActivity(intent);
    }

    /**
     * Re-setting the same adapter makes the ViewPager drop and rebuild its pages, so the page set
     * for the new mode is shown.
     */
    private void setModoRegistro(boolean modoRegistro) {
        mSectionsPagerAdapter.setModoRegistro(modoRegistro);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }

    /**
     * Paging by swipe is disabled, so pages change only through irPagina. The nonce request always
     * starts here, even in profile-completion mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each page
        // of the activity.
        mSectionsPagerAdapter = new LoginPagerAdapter(getSupportFragmentManager(), SwingApp.getRegistroFragmentList());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) findViewById(R.id.act_login_pager);
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        completarDatosPerfil = getIntent().getBooleanExtra(ARG_COMPLETAR_DATOS_PERFIL, false);
        // In profile-completion mode, the stored auth cookie provides the email and existing
        // profile data, and the flow jumps straight to the first registration page. Without a
        // stored user, the flag is cleared and the normal email page is used.
        if (completarDatosPerfil) {
            authCookie = DB.getAuthCookie(this);
            if (authCookie != null && authCookie.user != null) {
                email = authCookie.user.email;
                profileData = authCookie.user.datos_perfil;
                setModoRegistro(true);
                irPagina(1);
            } else {
                completarDatosPerfil = false;
            }
        }
        getLoginNonceTask = new GetLoginNonceTask();
        getLoginNonceTask.execute();
    }

    /**
     * The receiver is registered here and unregistered in onPause, so service broadcasts are
     * handled only while the activity is in the foreground. Broadcasts sent in between are not
     * replayed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilterLogin = new IntentFilter();
        intentFilterLogin.addAction("com.norreto.sswing.action.STATE_LOGIN");
        intentFilterLogin.addAction("com.norreto.sswing.action.STATE_SINCRONIZAR_CONTENIDO");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilterLogin);

        // Asks Play Services to resolve any availability problem. On failure, the exception (or a
        // synthetic one) is logged and an error dialog is shown. Dismissing that dialog finishes
        // the activity. The listener is activity-scoped, so it is dropped when the activity stops.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        Task<Void> task = api.makeGooglePlayServicesAvailable(this);
        OnCompleteListener<Void> onCompleteListener = new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "onComplete: Play Services OKAY");
                } else {
                    if (task.getException() != null) {
                        // Ocurrio un error
                        Crashlytics.logException(task.getException());
                    } else {
                        // El usuario no tiene actualizado Play Services
                        Crashlytics.logException(new RuntimeException("GoogleApiAvailability.makeGooglePlayServicesAvailable: sin \u00e9xito"));
                    }
                    AndroidUtils.mostrarError(NewLoginActivity.this, "Es necesario tener actualizado Google Play para funcionar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        };
        task.addOnCompleteListener(this, onCompleteListener);

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    /**
     * Dialogs are dismissed before the activity stops so they are not left attached to a window
     * that is going away.
     */
    @Override
    protected void onStop() {
        if (dialogRecuperarPassword != null) {
            dialogRecuperarPassword.dismiss();
        }
        if (recuperarPasswordTask != null && recuperarPasswordTask.progressDialog != null) {
            recuperarPasswordTask.progressDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * cancel(true) interrupts the worker threads. This is what releases a BuscarEmailTask still
     * blocked waiting for an email.
     */
    @Override
    protected void onDestroy() {
        if (buscarEmailTask != null) {
            buscarEmailTask.cancel(true);
        }
        if (registrarTask != null) {
            registrarTask.cancel(true);
        }
        if (recuperarPasswordTask != null) {
            recuperarPasswordTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GOOGLE) {
            Log.e(TAG, "Google returned: " + data);
        }
    }

    /**
     * Back navigation depends on the page. Page 0 leaves the activity. Page 1 goes back to the
     * email page, or closes the screen in profile-completion mode since there is no email page to
     * return to. From page 2, a registration already in progress must be confirmed before going
     * back.
     */
    @Override
    public void onBackPressed() {
        int currentItem = mViewPager.getCurrentItem();
        if (currentItem == 0) {
            super.onBackPressed();
        } else if (currentItem == 1) { // page 2
            if (completarDatosPerfil) {
                finish();
            } else {
                irPagina(currentItem - 1);
            }
        } else if (currentItem == 2) { // page 3
            if (completarDatosPerfil) {
                irPagina(currentItem - 1);
            } else {
                if (isRegistering()) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (registrarTask != null) {
                                        registrarTask.cancel(true);
                                        registrarTask = null;
                                    }
                                    // Confirming back-out cancels the registration, deletes the
                                    // stored auth cookie to end the session, and returns to the
                                    // email page.
                                    DB db = DB.newInstance(NewLoginActivity.this);
                                    db.authCookie.deleteAuthCookie();
                                    db.close();
                                    completarDatosPerfil = false;
                                    irPagina(0);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Su registro ya ha comenzado, si retrocede ahora se cerrar" +
                            "\u00e1 la sesi\u00f3n \u00bfEst\u00e1 seguro?");
                    builder.setTitle("Cerrar sesi\u00f3n");
                    builder.setPositiveButton("Cerrar Sesi\u00f3n", dialogClickListener);
                    builder.setNegativeButton(R.string.cancel, dialogClickListener);
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    irPagina(currentItem - 1);
                }
            }
        } else {
            irPagina(currentItem - 1);
        }
    }

    /**
     * Records the message for later reuse before forwarding it. If no fragment is current yet,
     * only the record is kept.
     */
    public void showProgress(@StringRes int stringId) {
        currentProgress = stringId;
        if (currentFragment != null) {
            currentFragment.showProgress(stringId);
        }
    }

    /**
     * Shows or hides the progress indicator without touching currentProgress.
     */
    public void showProgress(boolean show) {
        if (currentFragment != null) {
            currentFragment.showProgress(show);
        }
    }

    /**
     * Exceptions from the page refresh are logged rather than rethrown, because this is called
     * from task progress callbacks on the UI thread.
     */
    public void updateCurrentPage() {
        if (currentFragment != null && !currentFragment.isDetached()) {
            try {
                currentFragment.update();
            } catch (Exception e) {
                SOS.logException(TAG, e);
            }
        }
    }

    /**
     * True from startRegister until the registration fails, is cancelled, or the flow returns to
     * page 0. A successful registration leaves the task set.
     */
    public boolean isRegistering() {
        return registrarTask != null;
    }

    /**
     * Clears any Google token so a later registration counts as email-and-password. A new probe
     * task is started only when none is running. Otherwise the email is handed to the running
     * task, which is still waiting for one.
     */
    public void buscarEmail(String email) {
        AndroidUtils.ocultarTeclado(this);
        this.email = email;
        googleToken = null;
        Crashlytics.setUserEmail(email);
        if (buscarEmailTask == null || buscarEmailTask.getStatus() != AsyncTask.Status.RUNNING) {
            if (recuperarPasswordTask != null) {
                recuperarPasswordTask.cancel(true);
            }
            if (registrarTask != null) {
                registrarTask.cancel(true);
                registrarTask = null;
            }
            // A failed earlier nonce fetch is retried before probing. The new nonce task is queued
            // ahead of the probe task.
            if (getLoginNonceTask.nonceResult != 0) {
                getLoginNonceTask = new GetLoginNonceTask();
                getLoginNonceTask.execute();
            }
            buscarEmailTask = new BuscarEmailTask();
            buscarEmailTask.execute();
        }
        // offer does not block. With a one-slot queue, an email offered while another is still
        // waiting is dropped.
        buscarEmailTask.blockingBuscarEmail.offer(email);
    }

    /**
     * Uses the nonce stored by BuscarEmailTask. The outcome arrives asynchronously through
     * mMessageReceiver.
     */
    public void login(String password, boolean fromDialogRecuperarPassword) {
        AndroidUtils.ocultarTeclado(this);
        showProgress(true);
        Crashlytics.setUserEmail(email);
        SwingIntentService.startLogin(this, nonceNumber, email, password, fromDialogRecuperarPassword);
    }

    /**
     * Replaces profileData with the Google name fields, since RegistrarTask reads nombre and
     * apellidos from it if the email turns out to be new. The Google token is kept for that
     * registration.
     */
    public void loginGoogle(String email, String googleToken, String nombre, String apellidos) {
        this.email = email;
        this.googleToken = googleToken;
        profileData = new HashMap<>();
        profileData.put("nombre", nombre);
        profileData.put("apellidos", apellidos);
        Crashlytics.setUserEmail(email);
        Crashlytics.setUserName(nombre + " " + apellidos);
        AndroidUtils.ocultarTeclado(this);
        showProgress(true);
        SwingIntentService.startLoginGoogle(this, nonceNumber, email, googleToken);
    }

    /**
     * The dialog is kept in a field so onStop can dismiss it. Confirming cancels any earlier
     * recovery request before sending a new one for the current email.
     */
    public void recuperarPassword() {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.password_recuperar_dialog, email));
        alertDialog.setTitle(R.string.password_recuperar);

        alertDialog.setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (recuperarPasswordTask != null) {
                    recuperarPasswordTask.cancel(true);
                }
                recuperarPasswordTask = new RecuperarPasswordTask();
                recuperarPasswordTask.execute();
            }
        });
        alertDialog.setNegativeButton(R.string.cancelar, null);
        dialogRecuperarPassword = alertDialog.show();
    }

    /**
     * Merges the page's fields into the shared profile map and advances the pager immediately,
     * without waiting for the server.
     */
    public void startRegister(String password, Map<String, String> datos) {
        if (profileData == null) {
            profileData = new HashMap<>();
        }
        profileData.putAll(datos);
        this.password = password;
        // In profile-completion mode the account already exists, so only the profile is updated.
        // Otherwise a single RegistrarTask is started, and a second start is logged instead of
        // run.
        if (completarDatosPerfil) {
            new ActualizarPerfilTask().execute(profileData);
            irPagina(mViewPager.getCurrentItem() + 1);
        } else {
            if (registrarTask == null) {
                registrarTask = new RegistrarTask(true);
                registrarTask.execute();
                irPagina(mViewPager.getCurrentItem() + 1);
            } else {
                Crashlytics.logException(new RuntimeException("Registrar task ya iniciado"));
            }
        }
    }

    /**
     * Each intermediate page saves the accumulated profile in the background. If registration is
     * still running, the update waits for it inside ActualizarPerfilTask.
     */
    public void goNextPage(Map<String, String> datos) {
        profileData.putAll(datos);
        new ActualizarPerfilTask().execute(profileData);
        irPagina(mViewPager.getCurrentItem() + 1);
    }

    /**
     * The final page fills in defaults before the last update. For example, with "pais" empty the
     * device country is stored, and then the currency is derived from that country with "EUR" as
     * the fallback. Only this update, built with finishOnPost, moves on to MainActivity.
     */
    public void finishProfileData(Map<String, String> datos) {
        if (currentProgress > 0) {
            showProgress(currentProgress);
        } else {
            showProgress(R.string.login_msg_registrando_nuevo_usuario);
        }
        profileData.putAll(datos);
        String country = profileData.get("pais");
        if (CoreUtils.empty(country)) {
            country = Utils.getCountry(this);
            profileData.put("pais", country);
        }
        String currency = profileData.get("currency");
        if (CoreUtils.empty(currency)) {
            currency = AndroidUtils.getCurrencyCode(country, "EUR");
            profileData.put("currency", currency);
        }
        new ActualizarPerfilTask(true).execute(profileData);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Every page change hides the progress indicator. Returning to page 0 abandons any
     * registration in progress.
     */
    private void irPagina(int pagina) {
        showProgress(false);
        mViewPager.setCurrentItem(pagina);
        if (pagina == 0) {
            if (registrarTask != null) {
                registrarTask.cancel(true);
                registrarTask = null;
            }
        }
        if (currentFragment != null) {
            currentFragment.update();
        }
    }

    /**
     * Called by the visible LoginFragment, so progress and update calls from the activity reach
     * the page on screen.
     */
    private void setCurrentFragment(LoginFragment fragment) {
        currentFragment = fragment;
    }

    private Fragment getCurrentFragment() {
        return currentFragment;
    }

    private enum MODO {LOGIN, REGISTRO}

    /**
     * Base for every login page. A page registers itself with the activity when it becomes visible
     * or resumes while visible, and pages are refreshed through update(). Subclasses supply the
     * progress display and a log tag.
     */
    public abstract static class LoginFragment extends Fragment {
        private static final String TAG = "LoginFragment";
        protected NewLoginActivity loginActivity;
        /**
         * These flags defer update() when a page becomes visible before its view exists.
         * onActivityCreated runs the pending update once the view is ready.
         */
        private boolean viewCreated = false;
        private boolean updateOnActivityCreated = false;

        public LoginFragment() {
            Log.d(TAG, "init");
        }

        public abstract void update();

        public abstract void showProgress(boolean show);

        public abstract void showProgress(@StringRes int stringId);

        @Override
        public void onAttach(Context context) {
            Crashlytics.log(Log.DEBUG, getChildTag(), "onAttach, context: " + context);
            super.onAttach(context);
            // Pages may only be hosted by this activity, because they call its package-private and
            // private members.
            if (context instanceof NewLoginActivity) {
                loginActivity = (NewLoginActivity) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement NewLoginActivity");
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            Crashlytics.log(Log.DEBUG, getChildTag(), "onCreate, savedInstanceState: " + savedInstanceState);
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate.visible: " + getUserVisibleHint());
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            Crashlytics.log(Log.DEBUG, getChildTag(), "onActivityCreated, savedInstanceState: " + savedInstanceState);
            viewCreated = true;
            if (updateOnActivityCreated) {
                updateOnActivityCreated = false;
                update();
            }
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            Crashlytics.log(Log.DEBUG, getChildTag(), "onResume");
            super.onResume();
            // On resume, only the page the user can see becomes current, so pages the pager keeps
            // offscreen do not take over progress display.
            boolean currentFragment = getUserVisibleHint();
            Log.d(TAG, "onResume.visible: " + currentFragment);
            if (currentFragment) {
                loginActivity.setCurrentFragment(this);
                update();
            }
        }

        @Override
        public void onDestroyView() {
            Crashlytics.log(Log.DEBUG, getChildTag(), "onDestroyView");
            viewCreated = false;
            super.onDestroyView();
        }

        @Override
        public void onDetach() {
            Crashlytics.log(Log.DEBUG, getChildTag(), "onDetach");
            super.onDetach();
            Log.d(TAG, "onDetach");
            loginActivity = null;
        }

        /**
         * The visibility hint can arrive before onAttach, when loginActivity is still null. That
         * case is only logged, and onResume registers the page later.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            Crashlytics.log(Log.DEBUG, getChildTag(), "setUserVisibleHint, isVisibleToUser: " + isVisibleToUser + ", loginActivity: " + loginActivity);
            if (isVisibleToUser) {
                if (loginActivity == null) {
                    Crashlytics.logException(new RuntimeException("setUserVisibleHint but " +
                            "loginActivity is null in " + getChildTag()));
                } else {
                    loginActivity.setCurrentFragment(this);
                    if (viewCreated) {
                        update();
                    } else {
                        updateOnActivityCreated = true;
                    }
                }
            }
        }

        /**
         * Supplies the subclass name used as the tag in lifecycle log lines.
         */
        protected abstract String getChildTag();
    }

    /**
     * Probes whether an email is registered by attempting a login with a fictitious password. It
     * returns 1 to ask for the password, 2 to start registration, or a negative error code.
     */
    public class BuscarEmailTask extends AsyncTask<Void, Void, Integer> {
        private final int RESULTADO_GO_PASSWORD = 1;
        private final int RESULTADO_GO_REGISTER = 2;
        /**
         * Capacity 1 holds the single email this task waits for.
         */
        private ArrayBlockingQueue<String> blockingBuscarEmail = new ArrayBlockingQueue<>(1);

        @Override
        protected Integer doInBackground(Void... params) {
            Thread.currentThread().setName("BuscarEmailTask");
            // -2 equals RESULTADO_ERROR_APLICACION, so any path that never assigns a result
            // reports an application error.
            int resultado = -2;
            try {
                // peek does not block. The nonce task started earlier runs first on AsyncTask's
                // serial executor, so its result is already set here. A failed nonce result is
                // returned as is, and since it is negative it is shown as an error.
                Nonce nonce = NewLoginActivity.this.getLoginNonceTask.blockingNonce.peek();
                if (NewLoginActivity.this.getLoginNonceTask.nonceResult != 0) {
                    return NewLoginActivity.this.getLoginNonceTask.nonceResult;
                } else {
                    NewLoginActivity.this.nonceNumber = nonce.nonce;
                }
                // Blocks until buscarEmail offers an email. If the task is cancelled while
                // waiting, the interrupt yields a null email and the task stops without a result.
                String email = waitEmail();
                if (isCancelled()) {
                    return null;
                }
                Crashlytics.setUserEmail(email);
                // Se prueba el login con una contrase\u00f1a ficticia para saber si el email existe
                Response<AuthCookie> login = WebServices.login(nonce, email, "111");
                // A reply without an error goes to registration. An error on the "password"
                // parameter means the email exists, so the password page follows. Any other
                // service error also goes to registration. An HTTP failure or empty body counts as
                // a server error.
                if (login.isSuccess() && login.body() != null) {
                    AuthCookie authCookie = login.body();
                    if (authCookie.error == null) {
                        resultado = RESULTADO_GO_REGISTER; // Se registra a un nuevo usuario
                    } else {
                        if ("password".equals(authCookie.error.param)) {
                            resultado = RESULTADO_GO_PASSWORD;// Se buscar un password
                        } else {
                            resultado = RESULTADO_GO_REGISTER; // Se registra a un nuevo usuario si no existe email o por otro error del servicio
                        }
                    }
                } else {
                    resultado = RESULTADO_ERROR_SERVIDOR;
                }
            } catch (JsonSyntaxException e) {
                Crashlytics.logException(e);
                Log.e(TAG, "BuscarEmailTask", e);
                resultado = RESULTADO_ERROR_RESPUESTA_SERVIDOR;
            } catch (IOException e) {
                Crashlytics.logException(e);
                Log.e(TAG, "BuscarEmailTask", e);
                resultado = RESULTADO_ERROR_CONEXION;
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e(TAG, "BuscarEmailTask", e);
                resultado = RESULTADO_ERROR_APLICACION;
            }
            return resultado;
        }

        @Nullable
        private String waitEmail() {
            String email = null;
            try {
                email = blockingBuscarEmail.take();
            } catch (InterruptedException e) {
                Log.e(TAG, "ActualizarPerfilTask.doInBackground.take()", e);
            }
            return email;
        }

        @Override
        protected void onPostExecute(final Integer resultado) {
            Log.d(TAG, "BuscarEmailTask.onPostExecute.resultado: " + resultado);
            NewLoginActivity.this.showProgress(false);
            if (resultado != null) {
                if (resultado >= 0) {
                    NewLoginActivity.this.setModoRegistro(resultado == RESULTADO_GO_REGISTER);
                    irPagina(1);
                } else if (resultado == RESULTADO_ERROR_CONEXION) {
                    AndroidUtils.mostrarErrorConexion(NewLoginActivity.this);
                } else if (resultado == RESULTADO_ERROR_SERVIDOR) {
                    AndroidUtils.mostrarError(NewLoginActivity.this, R.string.error_servidor);
                } else if (resultado == RESULTADO_ERROR_RESPUESTA_SERVIDOR) {
                    AndroidUtils.mostrarError(NewLoginActivity.this, R.string.error_respuesta_servidor);
                } else {
                    AndroidUtils.mostrarError(NewLoginActivity.this, R.string.error_aplicacion);
                }
            }
        }

    }

    /**
     * Registers the account from the email, password, Google token and name fields collected so
     * far. On success it completes the login, then signals any waiting ActualizarPerfilTask.
     */
    public class RegistrarTask extends AsyncTask<Void, Integer, Resultado<AuthCookie>> {
        /**
         * Guards terminado. Waiting tasks check terminado under this lock so a notify sent before
         * they wait is not missed.
         */
        private final Object registerLock = new Object();
        private boolean terminado;

        public RegistrarTask(boolean registrando) {
        }

        @Override
        protected void onPreExecute() {
            NewLoginActivity.this.showProgress(true);
        }

        @Override
        protected Resultado doInBackground(Void... params) {
            Thread.currentThread().setName("RegistrarTask");
            Resultado<AuthCookie> resultadoRegistro = registrar();
            Log.d(TAG, "RegistrarTask.doInBackground.resultadoRegistro.exito: " + resultadoRegistro.getExito());
            // An empty progress call only refreshes the current page, because onProgressUpdate
            // shows a message only when a value is passed.
            publishProgress();
            if (resultadoRegistro.getExito()) {
                publishProgress(R.string.login_msg_actualizando_contenido);
                Procesos.completarLogin(NewLoginActivity.this, resultadoRegistro.respuesta, false);
            }
            // Avisa a las actualizaciones de perfil que esperan al registro
            synchronized (registerLock) {
                terminado = true;
                registerLock.notifyAll();
            }
            return resultadoRegistro;
        }

        /**
         * Reads the names from profileData and, on success, stores the email as the remembered
         * login user.
         */
        private Resultado<AuthCookie> registrar() {
            publishProgress(R.string.login_msg_registrando_nuevo_usuario);
            String nombre = profileData.get("nombre");
            String apellidos = profileData.get("apellidos");
            Resultado<AuthCookie> resultadoRegistro = Procesos.registro(NewLoginActivity.this, email, nombre, apellidos, password, googleToken);
            if (resultadoRegistro.getExito()) {
                new Preferencias(NewLoginActivity.this).setString("login_user", NewLoginActivity.this.email);
            }
            return resultadoRegistro;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            NewLoginActivity.this.updateCurrentPage();
            if (values.length > 0) {
                NewLoginActivity.this.showProgress(values[0]);
            }
        }

        /**
         * Only failure is handled here. Clearing registrarTask lets the user start registration
         * again. On success, progress stays visible while the profile pages continue.
         */
        @Override
        protected void onPostExecute(Resultado<AuthCookie> resultado) {
            Crashlytics.log(Log.DEBUG, TAG, "RegistrarTask.onPostExecute.resultado: " + resultado);
            if (!resultado.getExito()) {
                registrarTask = null;
                NewLoginActivity.this.showProgress(false);
                AndroidUtils.mostrarMensaje(NewLoginActivity.this, resultado.titleError, resultado.msgError);
            }
        }
    }

    /**
     * Fetches the login nonce. The result code goes to nonceResult (0 on success), and the nonce
     * goes to blockingNonce for BuscarEmailTask.
     */
    public class GetLoginNonceTask extends AsyncTask<Void, Void, Integer> {
        private ArrayBlockingQueue<Nonce> blockingNonce = new ArrayBlockingQueue<>(1);
        private int nonceResult;

        @Override
        protected Integer doInBackground(Void... params) {
            Thread.currentThread().setName("GetLoginNonceTask");
            int resultado = 0;
            // Starts from a placeholder nonce marked as an error, so an exception thrown before
            // the response is read still queues a non-null value.
            Nonce nonce = new Nonce();
            nonce.error = "error";
            try {
                Response<Nonce> response = WebServices.getLoginNonce();
                nonce = response.body();
                Log.d(TAG, "code: " + response.code());
                Log.d(TAG, "message: " + response.message());
                // A missing or empty nonce returns before anything is queued. Consumers therefore
                // check nonceResult before using the queued nonce.
                if (!response.isSuccess() || response.body() == null || CoreUtils.empty(response.body().nonce)) {
                    RuntimeException e = new RuntimeException("No se pudo obtener nonce");
                    Crashlytics.logException(e);
                    Log.e(TAG, e.getMessage(), e);
                    nonceResult = RESULTADO_ERROR_SERVIDOR;
                    return RESULTADO_ERROR_SERVIDOR;
                }
            } catch (JsonSyntaxException e) {
                Crashlytics.logException(e);
                Log.e(TAG, "BuscarEmailTask", e);
                resultado = RESULTADO_ERROR_RESPUESTA_SERVIDOR;
            } catch (IOException e) {
                Crashlytics.logException(e);
                Log.e(TAG, "BuscarEmailTask", e);
                resultado = RESULTADO_ERROR_CONEXION;
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e(TAG, "BuscarEmailTask", e);
                resultado = RESULTADO_ERROR_APLICACION;
            }
            nonceResult = resultado;
            blockingNonce.offer(nonce);
            return resultado;
        }
    }

    /**
     * Requests a password-recovery message for the current email behind a modal, non-cancellable
     * progress dialog. The result is 1 on success, 0 when the server reports failure, or a
     * negative error code.
     */
    public class RecuperarPasswordTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(NewLoginActivity.this, null,
                    NewLoginActivity.this.getText(R.string.conectando), true, false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Thread.currentThread().setName("RecuperarPasswordTask");
            int resultado = -2;
            try {
                Response<ResultadoSuccess> response = WebServices.retreivePassrod(email);
                resultado = (response.body()).getSuccess() ? 1 : 0;
            } catch (MalformedJsonException e) {
                SOS.logException(TAG, e);
                resultado = RESULTADO_ERROR_RESPUESTA_SERVIDOR;
            } catch (JsonSyntaxException e) {
                SOS.logException(TAG, e);
                resultado = RESULTADO_ERROR_RESPUESTA_SERVIDOR;
            } catch (IOException e) {
                SOS.logException(TAG, e);
                resultado = RESULTADO_ERROR_CONEXION;
            } catch (Exception e) {
                SOS.logException(TAG, e);
                resultado = RESULTADO_ERROR_APLICACION;
            }
            return resultado;
        }

        /**
         * Maps the result to a message. For example, 0 shows the recovery error and -1 shows the
         * connection dialog.
         */
        @Override
        protected void onPostExecute(final Integer resultado) {
            progressDialog.dismiss();
            Log.d(TAG, "RecuperarPasswordTask.onPostExecute.resultado: " + resultado);
            NewLoginActivity.this.showProgress(false);
            if (resultado == 1) {
                AndroidUtils.mostrarMensaje(NewLoginActivity.this, getString(R.string.password_recuperar_ok));
            } else if (resultado == 0) {
                AndroidUtils.mostrarError(NewLoginActivity.this, R.string.password_recuperar_error);
            } else if (resultado == RESULTADO_ERROR_CONEXION) {
                AndroidUtils.mostrarErrorConexion(NewLoginActivity.this);
            } else if (resultado == RESULTADO_ERROR_SERVIDOR) {
                AndroidUtils.mostrarError(NewLoginActivity.this, R.string.error_servidor);
            } else if (resultado == RESULTADO_ERROR_RESPUESTA_SERVIDOR) {
                AndroidUtils.mostrarError(NewLoginActivity.this, R.string.error_respuesta_servidor);
            } else {
                AndroidUtils.mostrarError(NewLoginActivity.this, R.string.error_aplicacion);
            }
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            super.onCancelled();
        }
    }

    /**
     * Sends the profile map to the server. When built with finishOnPost, it opens MainActivity on
     * success or shows the error on failure, and otherwise ignores the result.
     */
    public class ActualizarPerfilTask extends AsyncTask<Map<String, String>, Integer, Resultado<Boolean>> {

        private final boolean finishOnPost;

        public ActualizarPerfilTask() {
            finishOnPost = false;
        }

        public ActualizarPerfilTask(boolean finishOnPost) {
            this.finishOnPost = finishOnPost;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Resultado<Boolean> doInBackground(Map<String, String>... params) {
            Thread.currentThread().setName("ActualizarPerfilTask");
            // Waits only for a registration that is still running, for at most 300000 ms. After a
            // timeout or interrupt, the profile update is sent anyway.
            if (registrarTask != null && registrarTask.getStatus() == Status.RUNNING) {
                try {
                    synchronized (registrarTask.registerLock) {
                        if (!registrarTask.terminado) {
                            registrarTask.registerLock.wait(300000L); // Esperar maximo 5 minutos
                        }
                    }
                } catch (InterruptedException e) {
                    Crashlytics.logException(e);
                    Log.e(TAG, "ActualizarPerfilTask", e);
                }
            }
            // The activity passes its own profileData map, not a copy, so keys merged in
            // afterwards by the UI thread may also be sent.
            Map<String, String> datos = params[0];
            publishProgress(R.string.login_msg_actualizando_perfil);
            return Procesos.updateProfileData(NewLoginActivity.this, datos);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            NewLoginActivity.this.updateCurrentPage();
            if (values.length > 0) {
                NewLoginActivity.this.showProgress(values[0]);
            }
        }

        /**
         * Without finishOnPost the result is dropped, so intermediate saves fail silently.
         */
        @Override
        protected void onPostExecute(Resultado<Boolean> resultado) {
            Log.d(TAG, "RegistrarTask.onPostExecute.resultado: " + resultado);
            if (finishOnPost) {
                if (resultado.getExito()) {
                    MainActivity.start(NewLoginActivity.this, true);
                    NewLoginActivity.this.finish();
                } else {
                    NewLoginActivity.this.showProgress(false);
                    AndroidUtils.mostrarError(NewLoginActivity.this, resultado.msgError);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}

/*
 * Shows the subscription plans and lets the user change currency, switch plan and turn automatic
 * renewal on or off. On creation it reads the mode from the intent and wires the views. It fills
 * the switch and currency row from the inherited authCookie, then loads plans from the cached
 * "wizard_steps_plans" preference, or from the server if that cache is empty. Each server action
 * runs in an AsyncTask behind a non-cancelable progress dialog. Results reload the cookie and
 * refresh the list from the cached plans. Task references are kept in fields so a new run cancels
 * the previous one and onDestroy cancels any that are still pending.
 */
package com.norreto.sswing.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.model.WizardStepsPlans;
import com.norreto.sos.core.webservices.ChargeUser;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.Constantes;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.Procesos;
import com.norreto.sswing.adapter.MonedasAdapter;
import com.norreto.sswing.adapter.TiposSuscripcionAdapter;
import com.norreto.sswing.utils.Utils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.sos.escolar.R;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import retrofit2.Response;

public class PlanesActivity extends SOSActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Intent extra key for the Modo; startForResult writes it and onCreate reads it back.
     */
    private static final String EXTRA_MODO = "modo";
    private static final String TAG = "PlanesActivity";

    /**
     * Only ACTIVAR_SUSCRIPCION is tested anywhere, so CAMBIAR_PLAN, or a missing extra that leaves
     * modo null, takes the plan-change paths in onItemClick and onCheckedChanged. Serializable
     * lets the value travel as an intent extra.
     */
    public enum Modo implements Serializable {CAMBIAR_PLAN, ACTIVAR_SUSCRIPCION}

    private ListView lvPlanes;
    private TextView tvMonedaNombre;
    private TextView tvMonedaSimbolo;
    private SwitchCompat swSuscripcion;
    private MonedasAdapter monedasAdapter;
    private Spinner spMoneda;
    private TiposSuscripcionAdapter tiposSuscripcionAdapter;
    /**
     * Held so toggling again cancels a renewal request that is still pending, and so onDestroy can
     * cancel it.
     */
    private SubscriptionAutoRenovationTask subscriptionAutoRenovationTask;

    private Modo modo;
    private TipoSuscripcion planActual;
    private ObtenerTiposSuscripcionTask obtenerTiposSuscripcionTask;
    private TaskCambiarMoneda taskCambiarMoneda;
    private View lyMoneda;

    /**
     * Request codes that onActivityResult uses to tell which child screen returned; every
     * startForResult call in this class passes one of these two.
     */
    private static final int REQUEST_CODE_CAMBIAR_PLAN = 3;
    private static final int REQUEST_CODE_ACTIVAR_SUSCRIPCION = 4;
    /**
     * One-shot guard for the spinner listener: updateUserInfo sets it to false before a
     * programmatic setSelection, so the resulting onItemSelected resets it to true and returns
     * without sending the currency to the server again.
     */
    private boolean loadCurrency = true;

    /**
     * The caller receives the outcome in its own onActivityResult under requestCode; RESULT_OK is
     * set after a completed plan change or a successful activation.
     */
    public static void startForResult(Activity context, Modo modo, int requestCode) {
        Intent intent = new Intent(context, PlanesActivity.class);
        intent.putExtra(EXTRA_MODO, modo);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is absent, which behaves like CAMBIAR_PLAN.
        modo = (Modo) getIntent().getSerializableExtra(EXTRA_MODO);

        setContentView(R.layout.activity_planes);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lyMoneda = findViewById(R.id.act_planes_lyMoneda);
        lyMoneda.setOnClickListener(this);
        monedasAdapter = new MonedasAdapter(this);
        spMoneda = (Spinner) findViewById(R.id.act_planes_spMoneda);
        spMoneda.setAdapter(monedasAdapter);
        spMoneda.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Consumes the event caused by updateUserInfo's own setSelection.
                if (!loadCurrency) {
                    loadCurrency = true;
                    return;
                }

                // Position 0 never triggers a change; only user picks above it reach the server.
                if (position > 0) {
                    Utils.Moneda moneda = monedasAdapter.getItem(position);

                    // Cancelling the older task leaves only the latest currency choice to apply
                    // its result; cancel(true) makes its onCancelled dismiss the progress dialog.
                    if (taskCambiarMoneda != null) {
                        taskCambiarMoneda.cancel(true);
                    }
                    // The code is lowercased before sending, e.g. "EUR" becomes "eur", and stored
                    // as the "currency" profile field.
                    taskCambiarMoneda = new TaskCambiarMoneda(moneda.currency.getCurrencyCode().toLowerCase());
                    taskCambiarMoneda.execute();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvMonedaNombre = (TextView) findViewById(R.id.act_planes_tvMonedaNombre);
        tvMonedaSimbolo = (TextView) findViewById(R.id.act_planes_tvMonedaSimbolo);

        swSuscripcion = (SwitchCompat) findViewById(R.id.act_planes_btSuscripcion);
        swSuscripcion.setOnCheckedChangeListener(this);

        tiposSuscripcionAdapter = new TiposSuscripcionAdapter(getLayoutInflater());

        lvPlanes = (ListView) findViewById(R.id.act_planes_lvPlanes);
        lvPlanes.setOnItemClickListener(this);
        lvPlanes.setAdapter(tiposSuscripcionAdapter);

        // false uses the cookie already loaded by the base class and the cached plan list when one
        // exists; the network is used only if the cache is empty.
        updateUserInfo(false);
        obtenerPlanes(false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps pending onPostExecute calls from touching a destroyed activity; each
        // task's onCancelled dismisses its own progress dialog.
        if (obtenerTiposSuscripcionTask != null) {
            obtenerTiposSuscripcionTask.cancel(true);
        }

        if (taskCambiarMoneda != null) {
            taskCambiarMoneda.cancel(true);
        }

        if (subscriptionAutoRenovationTask != null) {
            subscriptionAutoRenovationTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a card entry or plan change succeeds, the cookie is reloaded and the list is
        // rebuilt from the cached plans, without a new download.
        if (requestCode == REQUEST_CODE_CAMBIAR_PLAN) {
            if (resultCode == RESULT_OK) {
                updateUserInfo(true);
                updatePlanes(new Preferencias(this).getGson("wizard_steps_plans", WizardStepsPlans.class));
            }
        } else if (requestCode == REQUEST_CODE_ACTIVAR_SUSCRIPCION) {
            // A successful activation is passed on to this screen's caller and the screen closes.
            // Any other result just refreshes the data and stays.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                updateUserInfo(true);
                updatePlanes(new Preferencias(this).getGson("wizard_steps_plans", WizardStepsPlans.class));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.act_planes_lyMoneda) {
            // Tapping anywhere on the currency row opens the spinner's dropdown.
            spMoneda.performClick();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (tiposSuscripcionAdapter == null) {
            return;
        }

        // Tapping the plan already in force does nothing.
        if (tiposSuscripcionAdapter.isPlanActual(position)) {
            return;
        }

        final TipoSuscripcion tipoSuscripcion = tiposSuscripcionAdapter.getItem(position);
        // Routing depends on mode and stored card. In ACTIVAR_SUSCRIPCION mode the payment-method
        // screen opens if a card exists, otherwise the card screen, both with
        // REQUEST_CODE_ACTIVAR_SUSCRIPCION. In the other mode, a stored card leads to a
        // confirmation and then CambiarPlanTask, and with no card the user is asked to enter one
        // first.
        if (modo == Modo.ACTIVAR_SUSCRIPCION) {
            if (authCookie.user.existsPayCard()) {
                MetodoPagoActivity.startForResult(this, tipoSuscripcion, REQUEST_CODE_ACTIVAR_SUSCRIPCION);
            } else {
                TarjetaActivity.startForResult(this, tipoSuscripcion, false, REQUEST_CODE_ACTIVAR_SUSCRIPCION);
            }
        } else if (authCookie.user.existsPayCard()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only "yes" starts the charge; "no" just closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        (new CambiarPlanTask(tipoSuscripcion)).execute();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_cambiar_plan_mensaje, tipoSuscripcion.descripcion));
            builder.setTitle(R.string.dialog_cambiar_plan_titulo);
            builder.setPositiveButton(R.string.si, listener);
            builder.setNegativeButton(R.string.no, listener);
            builder.show();
        } else {
            activarPlanSinTarjeta(tipoSuscripcion, false);
        }
    }

    /**
     * Offers to enter a card and opens TarjetaActivity under REQUEST_CODE_CAMBIAR_PLAN. fromSwitch
     * is true when the renewal switch triggered it. In that case every path that does not open the
     * card screen turns the switch back off, because renewal was never applied: a null plan, "no",
     * or back-cancel.
     */
    private void activarPlanSinTarjeta(final TipoSuscripcion plan, final boolean fromSwitch) {
        // planActual is null when no plan list is loaded or the current plan id is not in it; the
        // failure is reported to Crashlytics and shown as a toast.
        if (plan == null) {
            String mensaje = "No se pudo obtener el plan de suscripción";
            Crashlytics.logException(new RuntimeException(mensaje));
            Toast.makeText(PlanesActivity.this, mensaje, Toast.LENGTH_SHORT).show();

            if (fromSwitch) {
                setSwSuscripcionChecked(false);
            }
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        TarjetaActivity.startForResult(PlanesActivity.this, plan, false, REQUEST_CODE_CAMBIAR_PLAN);
                    } else if (fromSwitch) {
                        setSwSuscripcionChecked(false);
                    }
                }
            };

            // A cancel listener is installed only for the switch path; from a list click there is
            // no switch state to restore.
            DialogInterface.OnCancelListener cancelListener = null;
            if (fromSwitch) {
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setSwSuscripcionChecked(false);
                    }
                };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_activar_renovacion_titulo);
            builder.setMessage(R.string.dialog_activar_renovacion_mensaje);
            builder.setPositiveButton(R.string.si, listener);
            builder.setNegativeButton(R.string.no, listener);
            builder.setOnCancelListener(cancelListener);
            builder.show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // In activation mode the switch cannot be used: the toggle is reverted silently and the
        // user is told to pick a plan.
        if (modo == Modo.ACTIVAR_SUSCRIPCION) {
            AndroidUtils.mostrarMensaje(PlanesActivity.this, "Seleccione un plan de suscripción");
            setSwSuscripcionChecked(!isChecked);
            return;
        }
        // Branches on the renewal state stored in the cookie, not on isChecked, so the cookie is
        // what decides between turning on and turning off.
        if (!authCookie.user.isRenovationActived()) {
            //Si la renovación no está activada

            if (authCookie.user.existsPayCard()) {
                //Si ya introdujo una tarjeta, se activa la renovación
                if (subscriptionAutoRenovationTask != null) {
                    subscriptionAutoRenovationTask.cancel(true);
                }
                // true asks the server to enable renewal; the previous request, if any, is
                // cancelled first.
                subscriptionAutoRenovationTask = new SubscriptionAutoRenovationTask(true);
                subscriptionAutoRenovationTask.execute();
            } else {
                //Si no ha introducido tarjeta todavía, se le pide que la introduzca
                activarPlanSinTarjeta(planActual, true);
            }
        } else {
            // Turning renewal off needs confirmation. "No" or a back-cancel puts the switch back
            // on, since nothing was sent.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (subscriptionAutoRenovationTask != null) {
                            subscriptionAutoRenovationTask.cancel(true);
                        }
                        subscriptionAutoRenovationTask = new SubscriptionAutoRenovationTask(false);
                        subscriptionAutoRenovationTask.execute();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        setSwSuscripcionChecked(true);
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setSwSuscripcionChecked(true);
                }
            };

            // fecha_fin is multiplied by 1000, so it is treated as seconds and formatted as
            // milliseconds, e.g. 60 becomes 60000.
            String fechaFin = Constantes.DATE_FORMAT_SUBSCRIPCION.format(authCookie.user.stripe_data.pay_subscription.fecha_fin * 1000L);
            String mensaje = getString(R.string.dialog_cancelar_suscripcion_mensaje, fechaFin);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mensaje);
            builder.setTitle(R.string.dialog_cancelar_suscripcion_titulo);
            builder.setPositiveButton(R.string.si, listener);
            builder.setNegativeButton(R.string.no, listener);
            builder.setOnCancelListener(cancelListener);
            builder.show();
        }
    }

    /**
     * The listener is detached while setChecked runs, so a programmatic change cannot re-enter
     * onCheckedChanged and start another dialog or task. The label is switched to the on or off
     * text to match.
     */
    void setSwSuscripcionChecked(boolean checked) {
        swSuscripcion.setText(checked ? R.string.conf_renovacion_automatica_on : R.string.conf_renovacion_automatica_off);

        swSuscripcion.setOnCheckedChangeListener(null);
        swSuscripcion.setChecked(checked);
        swSuscripcion.setOnCheckedChangeListener(this);
    }

    /**
     * Static, so it can run with any Context. It returns a code: 1 or 2 on success and negative
     * values on failure. onPostExecute turns the code into a message, and subclasses can add work
     * after it.
     */
    public static abstract class AbstractSubscriptionAutoRenovationTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Values that doInBackground returns: RESULTADO_ERROR for a non-success HTTP status or an
         * error body, one of the two RESULTADO_RENOVACION values after the user is saved, and the
         * ERROR_ values for thrown exceptions.
         */
        public static final int ERROR_APLICACION = -5;
        public static final int ERROR_CONEXION = -4;
        public static final int ERROR_RESPUESTA_SERVIDOR = -3;
        public static final int RESULTADO_ERROR_CONEXION = -2;
        public static final int RESULTADO_ERROR = -1;
        public static final int RESULTADO_RENOVACION_ACTIVADA = 1;
        public static final int RESULTADO_RENOVACION_CANCELADA = 2;

        /**
         * The cookie is read from the DB in onPreExecute, on the UI thread, before the request
         * runs in the background.
         */
        ProgressDialog progressDialog;
        private AuthCookie authCookie;
        Context activity;
        boolean activarRenovacion;

        public AbstractSubscriptionAutoRenovationTask(Context activity, boolean activarRenovacion) {
            this.activity = activity;
            this.activarRenovacion = activarRenovacion;
        }

        @Override
        protected void onPreExecute() {
            int msgId = activarRenovacion ? R.string.dialog_activar_suscripcion_progreso : R.string.dialog_cancelar_suscripcion_progreso;
            // Indeterminate and non-cancelable; dismissed in onPostExecute or in onCancelled.
            progressDialog = ProgressDialog.show(activity, null, activity.getString(msgId), true, false);
            progressDialog.setCancelable(false);
            authCookie = DB.getAuthCookie(activity);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Stays RESULTADO_ERROR when the HTTP call fails, the body carries an error, or saving
            // the user throws, because the inner catch only logs.
            int resultado = RESULTADO_ERROR;

            try {
                Response<ChargeUser> response = WebServices.subscriptionAutoRenovation(authCookie, activarRenovacion);

                if (!response.isSuccess()) {
                    return resultado;
                }

                ChargeUser chargeUser = response.body();
                if (chargeUser.error != null) {
                    return resultado;
                }

                // The response is merged into the stored user and written back; the finally block
                // closes the DB even when the merge throws.
                DB db = DB.newInstance(activity);
                try {
                    User usuario = db.user.getUser();
                    usuario.apply(chargeUser);
                    db.user.setUser(usuario);

                    // The outcome is read from the server's cancelRenovacion flag, not from the
                    // requested direction. onPostExecute compares the two.
                    if (chargeUser.existsPaySuscription() && chargeUser.stripe_data.pay_subscription.cancelRenovacion) {
                        resultado = RESULTADO_RENOVACION_CANCELADA;
                    } else {
                        resultado = RESULTADO_RENOVACION_ACTIVADA;
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.e(TAG, "SubscriptionAutoRenovationTask", e);
                } finally {
                    db.close();
                }
            } catch (MalformedJsonException e) {
                Crashlytics.logException(e);
                Log.e(TAG, "subscription_auto_renovation", e);
                resultado = ERROR_RESPUESTA_SERVIDOR;
            } catch (JsonSyntaxException e) {
                Crashlytics.logException(e);
                Log.e(TAG, "subscription_auto_renovation", e);
                resultado = ERROR_RESPUESTA_SERVIDOR;
            } catch (IOException e) {
                Crashlytics.logException(e);
                Log.e(TAG, "subscription_auto_renovation", e);
                resultado = ERROR_CONEXION;
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e(TAG, "subscription_auto_renovation", e);
                resultado = ERROR_APLICACION;
            }

            return resultado;
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            progressDialog.dismiss();

            // Success is shown only when the server's state matches the request. For example, if
            // activation was requested but the response has cancelRenovacion set, the code is 2
            // and the user sees the unknown-error message.
            if (activarRenovacion && integer == RESULTADO_RENOVACION_ACTIVADA) {
                AndroidUtils.mostrarMensaje(activity, "La renovación ha sido activada");
            } else if (!activarRenovacion && integer == RESULTADO_RENOVACION_CANCELADA) {
                AndroidUtils.mostrarMensaje(activity, R.string.dialog_cancelar_suscripcion_completado);
            } else {

                if (integer == ERROR_CONEXION) {
                    AndroidUtils.mostrarError(activity, R.string.error_conexion);
                } else if (integer == ERROR_APLICACION) {
                    AndroidUtils.mostrarError(activity, R.string.error_aplicacion);
                } else if (integer == ERROR_RESPUESTA_SERVIDOR) {
                    AndroidUtils.mostrarError(activity, R.string.error_respuesta_servidor);
                } else {
                    AndroidUtils.mostrarError(activity, R.string.pago_error_desconocido);
                }
            }
        }
    }

    /**
     * Charges the customer for the chosen plan through Procesos.chargeToCustomer on a background
     * thread, then reports the outcome in a dialog.
     */
    public class CambiarPlanTask extends AsyncTask<Void, Void, Procesos.ResultadoSuscripcion> {

        ProgressDialog progressDialog;
        TipoSuscripcion tipoSuscripcion;

        public CambiarPlanTask(TipoSuscripcion tipoSuscripcion) {
            this.tipoSuscripcion = tipoSuscripcion;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PlanesActivity.this, null, getString(R.string.dialog_cambiar_plan_progreso), true, false);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Procesos.ResultadoSuscripcion doInBackground(Void... voids) {
            return Procesos.chargeToCustomer(PlanesActivity.this, tipoSuscripcion);
        }

        @Override
        protected void onPostExecute(Procesos.ResultadoSuscripcion resultadoSuscripcion) {
            progressDialog.dismiss();

            if (resultadoSuscripcion == Procesos.ResultadoSuscripcion.PAGO_COMPLETADO) {
                // Seconds are converted to milliseconds, then the day number and the full month
                // name are formatted separately to fill the completion message.
                long fecha = authCookie.user.stripe_data.pay_subscription.fecha_fin * 1000L;
                SimpleDateFormat sdfDia = new SimpleDateFormat("dd");
                SimpleDateFormat sdfMes = new SimpleDateFormat("MMMM");

                String mensaje = getString(R.string.dialog_cambiar_plan_completado_mensaje, tipoSuscripcion.descripcion, sdfDia.format(fecha), sdfMes.format(fecha));
                // Both the button and any dismissal set RESULT_OK and finish. setCancelable(false)
                // keeps back from closing the dialog without reaching that code.
                AlertDialog dialog = AndroidUtils.mostrarMensaje(PlanesActivity.this, getString(R.string.dialog_cambiar_plan_completado_titulo), mensaje, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                dialog.setCancelable(false);
            } else {
                // Message selection: ERROR_CONEXION shows the connection string, ERROR_SUSCRIPCION
                // shows the activation failure, and any other result that is not PAGO_COMPLETADO
                // shows the plan-change failure.
                String mensajeError = resultadoSuscripcion == Procesos.ResultadoSuscripcion.ERROR_SUSCRIPCION ? "No se pudo activar la suscripción" : "No se pudo cambiar el plan";
                String mensaje = resultadoSuscripcion == Procesos.ResultadoSuscripcion.ERROR_CONEXION ? getString(R.string.error_conexion) : mensajeError;
                AndroidUtils.mostrarError(PlanesActivity.this, mensaje);
            }
        }
    }

    /**
     * Binds the base task to this activity. After the base messages it reloads the cookie and
     * rebuilds the list from the cached plans, whether the request succeeded or not, so the switch
     * always ends up showing the stored state.
     */
    public class SubscriptionAutoRenovationTask extends PlanesActivity.AbstractSubscriptionAutoRenovationTask {

        public SubscriptionAutoRenovationTask(boolean activarRenovacion) {
            super(PlanesActivity.this, activarRenovacion);
        }

        @Override
        protected void onPostExecute(Integer resultado) {
            super.onPostExecute(resultado);
            WizardStepsPlans wizardStepsPlans = new Preferencias(PlanesActivity.this).getGson("wizard_steps_plans", WizardStepsPlans.class);

            updateUserInfo(true);
            updatePlanes(wizardStepsPlans);
        }
    }

    /**
     * Optionally reloads the cookie, then sets the switch without firing its listener and shows
     * the currency. The name is first set to "-" and the symbol cleared, so a missing or
     * unparsable currency leaves that placeholder; parse errors are only logged.
     */
    private void updateUserInfo(boolean recargarAuthCookie) {

        if (recargarAuthCookie) {
            super.reloadAuthCookie();
        }

        setSwSuscripcionChecked(authCookie.user.isRenovationActived());

        tvMonedaNombre.setText("-");
        tvMonedaSimbolo.setText("");
        if (authCookie.user.datos_perfil != null) {
            String currency = authCookie.user.datos_perfil.get("currency");
            try {
                Utils.Moneda moneda = new Utils.Moneda(currency);

                int position = monedasAdapter.getPosition(moneda);
                // The spinner is moved only to a position above 0 that differs from the current
                // one. Clearing loadCurrency makes the listener skip the event this causes.
                if (position > 0 && position != spMoneda.getSelectedItemPosition()) {
                    loadCurrency = false;
                    spMoneda.setSelection(position);
                }

                tvMonedaNombre.setText(Utils.getCurrencyName(moneda.currency));
                // The trailing space separates the symbol from the amount next to it.
                tvMonedaSimbolo.setText(moneda.currency.getSymbol() + " ");
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e(TAG, "currency", e);
            }
        }
    }

    /**
     * Saves the chosen currency to the profile through Procesos.updateProfileData. On success it
     * reloads the cookie and forces a new plan download instead of using the cache. On failure it
     * shows the error message from the result.
     */
    private class TaskCambiarMoneda extends AsyncTask<Void, Void, Resultado<Boolean>> {

        private ProgressDialog progressDialog;
        private String currency;

        public TaskCambiarMoneda(String currency) {
            this.currency = currency;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PlanesActivity.this, null, getText(R.string.perfil_actualizando), true, false);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Resultado<Boolean> doInBackground(Void... voids) {
            HashMap<String, String> datosNuevos = new HashMap<>();
            datosNuevos.put("currency", currency);

            return Procesos.updateProfileData(PlanesActivity.this, datosNuevos);
        }

        @Override
        protected void onPostExecute(Resultado<Boolean> booleanResultado) {
            progressDialog.dismiss();

            if (booleanResultado.getExito()) {
                updateUserInfo(true);
                obtenerPlanes(true);
            } else {
                AndroidUtils.mostrarError(PlanesActivity.this, booleanResultado.msgError);
            }
        }

        @Override
        protected void onCancelled() {
            // progressDialog is always set by onPreExecute before cancellation can reach here.
            progressDialog.dismiss();
            super.onCancelled();
        }
    }

    /**
     * Marks as current the plan whose id matches the user's current plan id; planActual is null
     * when none matches. plans must not be null.
     */
    private void updatePlanes(WizardStepsPlans plans) {
        planActual = plans.findPlan(authCookie.user.getCurrentPlanId());
        tiposSuscripcionAdapter.update(planActual, plans.availablePlans);
    }

    /**
     * With forzar false, the cached plans are shown if present, and an empty cache falls through
     * to a download. With true, a download always starts and replaces any pending one.
     */
    private void obtenerPlanes(boolean forzar) {
        if (forzar == false) {
            WizardStepsPlans wizardStepsPlans = new Preferencias(this).getGson("wizard_steps_plans", WizardStepsPlans.class);
            if (wizardStepsPlans == null) {
                forzar = true;
            } else {
                updatePlanes(wizardStepsPlans);
            }
        }

        if (forzar) {
            if (obtenerTiposSuscripcionTask != null) {
                obtenerTiposSuscripcionTask.cancel(true);
            }
            obtenerTiposSuscripcionTask = new ObtenerTiposSuscripcionTask();
            obtenerTiposSuscripcionTask.execute();
        }
    }

    /**
     * Downloads the plan list with a cookie read from the DB and caches it under
     * "wizard_steps_plans" when the call succeeds. It then shows the list, or an error dialog that
     * closes the screen.
     */
    public class ObtenerTiposSuscripcionTask extends AsyncTask<Void, Void, Resultado<WizardStepsPlans>> {

        ProgressDialog progressDialog;
        Context context = PlanesActivity.this;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PlanesActivity.this, null, "Obteniendo planes", true, false);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Resultado<WizardStepsPlans> doInBackground(Void... params) {
            // Any exception is only logged, and the Resultado built up to that point is returned.
            Resultado<WizardStepsPlans> resultado = new Resultado<>();
            Preferencias preferencias = new Preferencias(PlanesActivity.this);

            try {
                AuthCookie authCookie = DB.getAuthCookie(context);
                resultado = Procesos.getWizardStepsPlans(PlanesActivity.this, authCookie, true);

                if (resultado.getExito()) {
                    preferencias.setGson("wizard_steps_plans", resultado.respuesta);
                }
            } catch (Exception e) {
                Log.e(TAG, "ObtenerTiposSuscripcionTask", e);
            }
            return resultado;
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Resultado<WizardStepsPlans> resultado) {
            progressDialog.dismiss();

            // Both success and a non-null availablePlans are needed before the list is rebuilt.
            if (resultado.getExito() && resultado.respuesta.availablePlans != null) {
                updatePlanes(resultado.respuesta);
            } else {
                AndroidUtils.mostrarError(
                        PlanesActivity.this,
                        "No se han podido obtener los planes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no plans to show, closing the error dialog finishes the
                                // screen.
                                finish();
                            }
                        });
            }
        }
    }

    /**
     * Supplies this screen's log tag to the base activity.
     */
    @Override
    protected String getTag() {
        return TAG;
    }
}

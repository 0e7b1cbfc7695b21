/*
 * Runs a subscription charge in the background and turns its outcome into a title, body and icon
 * for the user. The background step passes the stored source id, plan, two codes and the 3-D
 * Secure flag to Procesos.chargeToCustomer, and calls Procesos.getUserInfo only after a completed
 * payment. When the task finishes with no listener set, the outcome is shown as a system
 * notification that opens the settings screen. getMessage is public, so a caller holding a
 * listener can build the same message itself.
 */
package com.norreto.sswing.task;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sswing.Procesos;
import com.norreto.sswing.activity.ConfiguracionActivity;
import com.sos.escolar.R;
import com.stripe.android.model.Source;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each constructor sets every field; they differ only in where the source id comes from and which
 * flags and codes are fixed.
 */
public class TaskPago extends SOSTask<Void, Void, Resultado<Procesos.ResultadoSuscripcion>> {

    private static final String TAG = "TaskPago";

    /**
     * Kept for string lookups, the background charge and notifications, so the task holds this
     * activity until it finishes.
     */
    private SOSActivity context;

    private AuthCookie authCookie;
    /**
     * Stripe source id sent to the charge; stays null with the first constructor.
     */
    private String source;
    private TipoSuscripcion tipoSuscripcion;
    /**
     * Picks the first-subscription wording over the plan-change wording in getMessage.
     */
    private boolean primeraSuscripcion;
    private String codeA;
    private String codeB;
    /**
     * Only the constructor that takes it explicitly can set this true; the others fix it to false.
     */
    private final boolean threeDSecure;

    public TaskPago(SOSActivity context, AuthCookie authCookie, TipoSuscripcion tipoSuscripcion, boolean primeraSuscripcion, String codeA, String codeB) {
        super(TAG);
        this.context = context;
        this.authCookie = authCookie;
        // No source id here, so the charge runs with a null source.
        this.source = null;
        this.tipoSuscripcion = tipoSuscripcion;
        this.primeraSuscripcion = primeraSuscripcion;
        this.codeA = codeA;
        this.codeB = codeB;
        threeDSecure = false;
    }

    public TaskPago(SOSActivity context, AuthCookie authCookie, Source cardSource, TipoSuscripcion tipoSuscripcion, boolean primeraSuscripcion, String codeA, String codeB) {
        super(TAG);
        this.context = context;
        this.authCookie = authCookie;
        // Only the id is kept, so cardSource must not be null.
        this.source = cardSource.getId();
        this.tipoSuscripcion = tipoSuscripcion;
        this.primeraSuscripcion = primeraSuscripcion;
        this.codeA = codeA;
        this.codeB = codeB;
        threeDSecure = false;
    }

    public TaskPago(SOSActivity context, AuthCookie authCookie, String sourceId, TipoSuscripcion tipoSuscripcion, boolean primeraSuscripcion,
                    String codeA, String codeB, boolean threeDSecure) {
        super(TAG);
        this.context = context;
        this.authCookie = authCookie;
        this.source = sourceId;
        this.tipoSuscripcion = tipoSuscripcion;
        this.primeraSuscripcion = primeraSuscripcion;
        this.codeA = codeA;
        this.codeB = codeB;
        this.threeDSecure = threeDSecure;
    }

    public TaskPago(SOSActivity context, AuthCookie authCookie, String sourceId, TipoSuscripcion tipoSuscripcion) {
        super(TAG);
        this.context = context;
        this.authCookie = authCookie;
        this.source = sourceId;
        this.tipoSuscripcion = tipoSuscripcion;
        // This form always yields the plan-change wording and sends null codes.
        this.primeraSuscripcion = false;
        this.codeA = null;
        this.codeB = null;
        threeDSecure = false;
    }

    @Override
    protected Resultado<Procesos.ResultadoSuscripcion> inBackground(Void... params) {
        // Runs off the main thread; Procesos receives the activity as its context.
        Resultado<Procesos.ResultadoSuscripcion> resultado = Procesos.chargeToCustomer(context, source, tipoSuscripcion, codeA, codeB, threeDSecure);

        // Only a completed payment triggers the extra getUserInfo call; error outcomes return
        // unchanged.
        if (resultado.respuesta == Procesos.ResultadoSuscripcion.PAGO_COMPLETADO) {
            Procesos.getUserInfo(context);
        }

        return resultado;
    }
    
    private String getString(int resId) {
        return context.getString(resId);
    }

    @Override
    protected void onPostExecute(Resultado<Procesos.ResultadoSuscripcion> resultado) {
        super.onPostExecute(resultado);

        // A registered listener suppresses the notification, so the outcome is reported only one
        // way.
        if (listener == null)
            showNotification(getMessage(resultado));
    }

    /**
     * Checks the Resultado's success flag first, then maps each known respuesta to its own string
     * resource; any other respuesta falls through to the unknown-payment-error text.
     */
    public FinishedMessage getMessage(Resultado<Procesos.ResultadoSuscripcion> resultado) {
        if (resultado.getExito()) {
            if (resultado.respuesta == Procesos.ResultadoSuscripcion.PAGO_COMPLETADO) {
                int titleRes = primeraSuscripcion ? R.string.pago_completado_suscripcion_title : R.string.dialog_cambiar_plan_completado_titulo;

                // Stays empty when the user has no paid subscription, giving a notification with a
                // title but no body.
                String msg = "";
                if (authCookie.user.existsPaySuscription()) {
                    // Both formatters use the default locale, so "MMMM" gives the full month name
                    // in the device language.
                    SimpleDateFormat sdfDia = new SimpleDateFormat("dd");
                    SimpleDateFormat sdfMes = new SimpleDateFormat("MMMM");

                    // fecha_fin is in seconds; the long literal keeps the product out of int
                    // range, so 3,000,000 becomes 3,000,000,000 ms instead of overflowing.
                    Date date = new Date(authCookie.user.stripe_data.pay_subscription.fecha_fin * 1000L);
                    if (primeraSuscripcion)
                        msg = context.getString(R.string.pago_completado_suscripcion_msg, sdfDia.format(date), sdfMes.format(date));
                    else
                        msg = context.getString(R.string.dialog_cambiar_plan_completado_mensaje, tipoSuscripcion.descripcion, sdfDia.format(date), sdfMes.format(date));

                }
                return new FinishedMessage(context.getString(titleRes), msg, R.drawable.ic_dialog_success);
            } else if (resultado.respuesta == Procesos.ResultadoSuscripcion.ERROR_CONEXION)
                return FinishedMessage.make(context, R.string.error, R.string.error_conexion, R.drawable.ic_dialog_alerta);
            else if (resultado.respuesta == Procesos.ResultadoSuscripcion.ERROR_SUSCRIPCION)
                return FinishedMessage.make(context, R.string.error, R.string.pago_error_suscripcion, R.drawable.ic_dialog_alerta);
            else if (resultado.respuesta == Procesos.ResultadoSuscripcion.ERROR_APLICACION)
                return FinishedMessage.make(context, R.string.error, R.string.error_aplicacion, R.drawable.ic_dialog_alerta);
            else if (resultado.respuesta == Procesos.ResultadoSuscripcion.ERROR_RESPUESTA_SERVIDOR)
                return FinishedMessage.make(context, R.string.error, R.string.error_respuesta_servidor, R.drawable.ic_dialog_alerta);
            else
                return FinishedMessage.make(context, R.string.error, R.string.pago_error_desconocido, R.drawable.ic_dialog_alerta);
        } else {
            // A failed Resultado uses its own msgError as the body instead of a mapped resource.
            return new FinishedMessage(context.getString(R.string.error), resultado.msgError, R.drawable.ic_dialog_alerta);
        }
    }

    private void showNotification(FinishedMessage finishedMessage) {
        Intent notifyIntent = new Intent(context, ConfiguracionActivity.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes the intent usable once; request code 111 with the same intent reuses
        // the same PendingIntent slot.
        PendingIntent onClick = PendingIntent.getActivity(context, 111, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelId = getString(R.string.payment_notification_channel_id);
        String channel = getString(R.string.payment_notification_channel_title);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId);
        notification.setSmallIcon(finishedMessage.image);
        notification.setContentTitle(finishedMessage.title);
        notification.setContentText(finishedMessage.body);
        notification.setAutoCancel(true);
        notification.setContentIntent(onClick);
        notification.setSound(notificationSound);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating an existing channel again leaves it as is,
        // so this runs on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channel, NotificationManager.IMPORTANCE_DEFAULT);
            notification.setChannelId(channelId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Fixed id 0 means each new payment notification replaces the previous one.
        notificationManager.notify(0, notification.build());
    }

    /**
     * Immutable result shown to the user; image is a drawable resource id used as the small icon.
     */
    public static class FinishedMessage {
        public final String title;
        public final String body;
        public final int image;

        public FinishedMessage(String title, String body, int image) {
            this.title = title;
            this.body = body;
            this.image = image;
        }

        /**
         * Resolves title and body from string resources; imageRes is passed through unchanged.
         */
        public static FinishedMessage make(Context context, int titleRes, int bodyRes, int imageRes) {
            return new FinishedMessage(context.getString(titleRes), context.getString(bodyRes), imageRes);
        }
    }

}

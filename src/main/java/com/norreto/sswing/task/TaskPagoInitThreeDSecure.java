/*
 * Starts card 3-D Secure in two steps inside one background task: first the app's server is told
 * about the card source, then Stripe is asked to create a 3-D Secure source for the plan price. A
 * server failure stops before Stripe is called, and the error is returned in the Resultado. On
 * success the locally stored user is updated from the server reply and the Stripe source is the
 * Resultado's respuesta. The task returns null instead of a Resultado when
 * Procesos.checkResponseCookie reports the response.
 */
package com.norreto.sswing.task;

import android.content.Context;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.android.utils.SOS;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.webservices.ChargeUser;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.Procesos;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.sos.escolar.R;
import com.stripe.android.Stripe;
import com.stripe.android.exception.APIConnectionException;
import com.stripe.android.exception.APIException;
import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.exception.CardException;
import com.stripe.android.exception.InvalidRequestException;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

import java.io.IOException;

import retrofit2.Response;

public class TaskPagoInitThreeDSecure extends SOSTask<Void, Void, Resultado<Source>> {

    private static final String TAG = "TaskPagoInitThreeDSecure";

    private final AuthCookie authCookie;
    private final Source cardSource;
    private final TipoSuscripcion tipoSuscripcion;

    private final Context context;

    private final Stripe stripe;

    private final String returnUrl;

    public TaskPagoInitThreeDSecure(Context context,
                                    AuthCookie authCookie,
                                    Stripe stripe,
                                    TipoSuscripcion tipoSuscripcion,
                                    Source cardSource) {
        super(TAG);
        // The application context outlives any activity, so the task does not hold the caller's
        // screen.
        this.context = context.getApplicationContext();
        this.authCookie = authCookie;
        this.stripe = stripe;
        this.tipoSuscripcion = tipoSuscripcion;
        this.cardSource = cardSource;
        returnUrl = context.getString(R.string.stripe_redirect_scheme) + "://" + context.getString(R.string.stripe_redirect_host);
    }

    @Override
    protected Resultado<Source> inBackground(Void... voids) {
        Resultado<Source> resultado = new Resultado<>();
        DB db = DB.newInstance(context);

        try {
            Response<ChargeUser> response = WebServices.initThreeDSecure(authCookie, cardSource.getId());
            // A true result ends the task with null rather than a Resultado, so callers must
            // handle a null result.
            if(Procesos.checkResponseCookie(context, response))
                return null;
            if(response.isSuccess()) {
                ChargeUser chargeUser = response.body();
                // Only an error-free reply updates the stored user; the reply is applied onto the
                // current user, then saved back.
                if(chargeUser.error == null) {
                    User user = db.user.getUser();
                    user.apply(chargeUser);
                    db.user.setUser(user);
                } else {
                    // Placeholder text, replaced below by the server's Spanish message or, when
                    // that is empty, its default message.
                    resultado.setError("No se pudo aceptar la tarjeta");
                    SOS.logException(TAG, new RuntimeException("initThreeDSecure.webservice.error: " + chargeUser.error));
                    if(CoreUtils.empty(chargeUser.error.message_es))
                        resultado.setError(chargeUser.error.message);
                    else
                        resultado.setError(chargeUser.error.message_es);
                }
            } else {
                SOS.logException(TAG, new RuntimeException("initThreeDSecure.webservice.error: " + response.code() + ": " + response.raw().toString()));
                resultado.setError("error_respuesta_servidor");
            }
        } catch (MalformedJsonException e) {
            SOS.logException(TAG, e);
            resultado.setError("error_respuesta_servidor");
        } catch (JsonSyntaxException e) {
            SOS.logException(TAG, e);
            resultado.setError("error_respuesta_servidor");
        } catch (IOException e) {
            SOS.logException(TAG, e);
            resultado.setError("error_conexion");
        } catch (Exception e) {
            SOS.logException(TAG, e);
            resultado.setError("error_aplicacion");
        }

        // Any error from the server step stops here, so Stripe is never called after a failure.
        if (resultado.msgError != null)
            return resultado;

        // intValue drops any fraction of precio before it is sent as the amount.
        SourceParams threeDParams = SourceParams.createThreeDSecureParams(tipoSuscripcion.precio.intValue(),
                tipoSuscripcion.currency,
                returnUrl,
                cardSource.getId());

        try {
            // Blocking network call, allowed here because inBackground runs off the main thread.
            resultado.setRespuesta(stripe.createSourceSynchronous(threeDParams));
        } catch (AuthenticationException e) {
            SOS.logException(TAG, e);
            // Each Stripe failure keeps the same general text and adds the exception's localized
            // message as detail.
            resultado.setError("No se pudo aceptar la tarjeta", e.getLocalizedMessage());
        } catch (InvalidRequestException e) {
            SOS.logException(TAG, e);
            resultado.setError("No se pudo aceptar la tarjeta", e.getLocalizedMessage());
        } catch (APIConnectionException e) {
            SOS.logException(TAG, e);
            resultado.setError("No se pudo aceptar la tarjeta", e.getLocalizedMessage());
        } catch (CardException e) {
            SOS.logException(TAG, e);
            resultado.setError("No se pudo aceptar la tarjeta", e.getLocalizedMessage());
        } catch (APIException e) {
            SOS.logException(TAG, e);
            resultado.setError("No se pudo aceptar la tarjeta", e.getLocalizedMessage());
        }
        return resultado;
    }

}

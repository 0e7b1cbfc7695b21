/*
 * Redeems a promotional code for the signed-in user and resolves the subscription plan it grants.
 * inBackground reads the stored auth cookie and calls redeemCode with the user's "currency"
 * profile value and the code. It looks up the returned plan_id first in the plans cached in
 * preferences (getPlan), then in a freshly fetched plan list. The redeem response and the plan are
 * returned together as a ValidacionCodigo. Server, parsing, connection and other failures each map
 * to their own error message.
 */
package com.norreto.sswing.task;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.model.WizardStepsPlans;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.webservices.RedeemCode;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.Preferencias;
import com.norreto.sswing.Procesos;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.sos.escolar.R;

import java.io.IOException;

import retrofit2.Response;

public class TaskComprobarCodigo extends SOSTask<Void, Void, Resultado<TaskComprobarCodigo.ValidacionCodigo>> {

    private static final String TAG = "TaskComprobarCodigo";

    private Context context;
    private String codigo;

    public TaskComprobarCodigo(Context context, SOSTaskListener<Resultado<ValidacionCodigo>> listener, String codigo) {
        super(TAG, listener);
        // Only the application context is kept, so a long-running task does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        this.codigo = codigo;
    }

    @Override
    protected Resultado<ValidacionCodigo> inBackground(Void... voids) {
        Resultado<ValidacionCodigo> resultado = new Resultado<>();

        try {
            AuthCookie authCookie = DB.getAuthCookie(context);
            Response<RedeemCode> responseRedeemCode = WebServices.redeemCode(authCookie, authCookie.user.datos_perfil.get("currency"), codigo);

            // When checkResponseCookie returns true, the task returns null instead of a Resultado,
            // so listeners must handle a null result.
            if (Procesos.checkResponseCookie(context, responseRedeemCode)) {
                return null;
            }

            if (responseRedeemCode.isSuccess()) {
                RedeemCode redeemCode = responseRedeemCode.body();
                if (!CoreUtils.empty(redeemCode.error)) {
                    resultado.setError(redeemCode.error);
                } else {
                    // The cached plans are tried first, and the plan list is fetched only on a
                    // miss. A failed fetch leaves tipoSuscripcion null and falls through to the
                    // not-found error.
                    TipoSuscripcion tipoSuscripcion = getPlan(redeemCode.plan_id);
                    if (tipoSuscripcion == null) {
                        Resultado<WizardStepsPlans> wizardStepsPlansResultado = Procesos.getWizardStepsPlans(context, authCookie, true);
                        if (wizardStepsPlansResultado.getExito()) {
                            tipoSuscripcion = wizardStepsPlansResultado.respuesta.findPlan(redeemCode.plan_id);
                        }
                    }
                    if (tipoSuscripcion == null) {
                        // The report includes both the plan id and the code, while the user sees a
                        // generic message that names the app title.
                        RuntimeException exc = new RuntimeException("Plan de suscripción no encontrado: " + redeemCode.plan_id + " para codigo promocional: " + codigo);
                        Crashlytics.logException(exc);
                        resultado.setError("Plan de suscripción no encontrado", "Compruebe que su código es válido para " + context.getString(R.string.main_title) + ".\n\n" + "Si el problema persiste, contacte con un administrador");
                    } else {
                        resultado.setRespuesta(new ValidacionCodigo(redeemCode, tipoSuscripcion));
                    }
                }
            } else {
                Crashlytics.logException(new RuntimeException("redeemCode not success, response status code: " + responseRedeemCode.code()));
                resultado.setError(context.getString(R.string.error_respuesta_servidor));
            }
        } catch (MalformedJsonException e) {
            Crashlytics.logException(e);
            Log.e(TAG, TAG, e);
            resultado.setError(context.getString(R.string.error_respuesta_servidor));
        } catch (JsonSyntaxException e) {
            Crashlytics.logException(e);
            Log.e(TAG, TAG, e);
            resultado.setError(context.getString(R.string.error_respuesta_servidor));
        } catch (IOException e) {
            Crashlytics.logException(e);
            Log.e(TAG, TAG, e);
            resultado.setError(context.getString(R.string.error_conexion));
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(TAG, TAG, e);
            resultado.setError(context.getString(R.string.error_aplicacion));
        }

        return resultado;
    }

    /**
     * Returns null when nothing is cached under "wizard_steps_plans" or when the cached list has
     * no plan with this id.
     */
    private TipoSuscripcion getPlan(String plan_id) {
        TipoSuscripcion tipoSuscripcion = null;

        Preferencias preferencias = new Preferencias(context);
        WizardStepsPlans wizardStepsPlans = preferencias.getGson("wizard_steps_plans", WizardStepsPlans.class);
        if (wizardStepsPlans != null) {
            tipoSuscripcion = wizardStepsPlans.findPlan(plan_id);
        }

        return tipoSuscripcion;
    }

    /**
     * Pairs the server's redeem response with its resolved plan. inBackground builds it only after
     * finding a plan, so tipoSuscripcion is never null there.
     */
    public static class ValidacionCodigo {
        public final RedeemCode redeemCode;
        public final TipoSuscripcion tipoSuscripcion;

        public ValidacionCodigo(RedeemCode redeemCode, TipoSuscripcion tipoSuscripcion) {
            this.redeemCode = redeemCode;
            this.tipoSuscripcion = tipoSuscripcion;
        }
    }

}

/*
 * Fetches the privacy policy from WebServices, validates it, caches it in Preferencias under the
 * key "privacy_policy", and returns it in a Resultado. A non-successful response, a null body or
 * empty content produces a server-response error and a Crashlytics report, and nothing is cached.
 * Malformed or unparseable JSON also maps to the server-response error. Other I/O failures map to
 * the connection error, and anything else maps to the application error.
 */
package com.norreto.sswing.task;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.webservices.PrivacyPolicy;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.Preferencias;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;
import com.sos.escolar.R;

import java.io.IOException;

import retrofit2.Response;

public class GetPrivacyPolicy extends SOSTask<Void, Void, Resultado<PrivacyPolicy>>
{
    private static final String  TAG               = "GetPrivacyPolicy";
    private final Context context;

    public GetPrivacyPolicy( Context context, SOSTaskListener<Resultado<PrivacyPolicy>> listener )
    {
        super("GetPrivacyPolicy", listener);
        this.context = context;
    }

    @Override
    protected Resultado<PrivacyPolicy> inBackground( Void... voids )
    {
        Resultado<PrivacyPolicy> resultado = new Resultado<>();
        try
        {
            Response<PrivacyPolicy> response = WebServices.getPrivacyPolicy();
            // isSuccess is true for 2xx HTTP status codes; a successful response may still carry a
            // null body, hence the second check.
            if ( response.isSuccess() && response.body() != null )
            {
                PrivacyPolicy policy = response.body();
                // A policy with empty content counts as invalid and is not cached.
                if ( CoreUtils.empty( policy.content ) )
                {
                    resultado.setError( context.getString( R.string.error_respuesta_servidor ) );
                    Crashlytics.logException( new RuntimeException( "Respuesta incorrecta getPrivacyPolicy" ));
                }
                else
                {
                    // Caching happens only after validation, so the stored copy always has
                    // content.
                    new Preferencias( context ).setGson( "privacy_policy", policy );
                    resultado.setRespuesta( policy );
                }
            }
            else
            {
                resultado.setError( context.getString(
                    R.string.error_respuesta_servidor ) );
                Crashlytics.logException( new RuntimeException( "Respuesta incorrecta getPrivacyPolicy" ) );
            }
        }
        catch ( MalformedJsonException e )
        {
            Crashlytics.logException( e );
            Log.e( TAG, "getPrivacyPolicy", e );
            resultado.setError( context.getString( R.string.error_respuesta_servidor ) );
        }
        catch ( JsonSyntaxException e )
        {
            Crashlytics.logException( e );
            Log.e( TAG, "getPrivacyPolicy", e );
            resultado.setError( context.getString( R.string.error_respuesta_servidor ) );
        }
        catch ( IOException e )
        {
            Crashlytics.logException( e );
            Log.e( TAG, "getPrivacyPolicy", e );
            resultado.setError( context.getString( R.string.error_conexion ) );
        }
        catch ( Exception e )
        {
            Crashlytics.logException( e );
            Log.e( TAG, "getPrivacyPolicy", e );
            resultado.setError( context.getString( R.string.error_aplicacion ) );
        }
        return resultado;
    }
}

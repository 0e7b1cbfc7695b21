/*
 * Refreshes wizard steps and plans off the main thread. startUpdateWizardSteptsPlans builds an
 * explicit intent carrying the action and the force-sync flag and starts the service.
 * onHandleIntent then runs on the IntentService worker thread. It matches the action and reads the
 * flag, defaulting to false. It loads the auth cookie and calls Procesos.getWizardStepsPlans. That
 * call's result is discarded, so callers get no outcome from this path.
 */
package com.norreto.sswing.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sswing.Procesos;

public class SubscriptionIntentService extends IntentService
{
    private static final  String ACTION_UPDATE_WIZARD_STEPS_PLANS      =
        "com.norreto.sswing.action.UPDATE_WIZARD_STEPS_PLANS";
    private static final  String EXTRA_PARAM_FORZAR_SINCRONIZAR =
        "com.norreto.sswing.extra.PARAM_FORZAR_SINCRONIZAR";
    private static final  String TAG                            =
        "SubscriptionIntentServ";

    public SubscriptionIntentService()
    {
        // The TAG string also names the worker thread.
        super( TAG );
    }

    public static void startUpdateWizardSteptsPlans( Context context, boolean forzarSincronizar )
    {
        Intent intent = new Intent( context, SubscriptionIntentService.class );
        intent.setAction( ACTION_UPDATE_WIZARD_STEPS_PLANS );
        intent.putExtra( EXTRA_PARAM_FORZAR_SINCRONIZAR, forzarSincronizar );
        context.startService( intent );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        Log.d( TAG, "onHandleIntent: " + intent );
        // A null intent and any unrecognised action are ignored.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_UPDATE_WIZARD_STEPS_PLANS.equals( action ) )
            {
                final boolean forzarSincronizar = intent.getBooleanExtra(
                    EXTRA_PARAM_FORZAR_SINCRONIZAR, false );
                updateWizardStepsPlans( forzarSincronizar );
            }

        }
    }

    private void updateWizardStepsPlans( boolean forzarSincronizar )
    {
        AuthCookie authCookie = DB.getAuthCookie( this );
        // The returned result is not used here.
        Procesos.getWizardStepsPlans( this, authCookie, forzarSincronizar );
    }
}

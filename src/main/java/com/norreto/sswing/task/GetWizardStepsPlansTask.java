/*
 * Background task that loads the stored auth cookie and fetches wizard steps and plans through
 * Procesos.getWizardStepsPlans. It returns that Resultado to the SOSTask listener, unlike
 * SubscriptionIntentService, which discards it.
 */
package com.norreto.sswing.task;

import android.content.Context;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.WizardStepsPlans;
import com.norreto.sswing.Procesos;

public class GetWizardStepsPlansTask extends SOSTask<Void, Void, Resultado<WizardStepsPlans>>
{
    private final Context                  context;

    public GetWizardStepsPlansTask( Context context, SOSTaskListener<Resultado<WizardStepsPlans>> listener )
    {
        super(GetWizardStepsPlansTask.class.getSimpleName() , listener );
        this.context = context;
    }

    @Override
    protected Resultado<WizardStepsPlans> inBackground( Void... voids )
    {
        AuthCookie authCookie = DB.getAuthCookie( context );
        // Always passes true for the force flag, whereas the service path passes the caller's
        // value.
        return Procesos.getWizardStepsPlans( context, authCookie, true );
    }
}

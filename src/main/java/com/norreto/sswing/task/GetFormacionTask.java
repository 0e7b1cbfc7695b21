/*
 * Background task that loads the stored auth cookie and runs Procesos.sincronizarContenido with a
 * true flag. It hands that call's Resultado unchanged to the listener given to SOSTask, so every
 * success and error decision is made by Procesos.
 */
package com.norreto.sswing.task;

import android.content.Context;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sswing.Procesos;

public class GetFormacionTask extends SOSTask<Void, Void, Resultado<Boolean>>
{
    private final Context                  context;

    public GetFormacionTask( Context context, SOSTaskListener<Resultado<Boolean>> listener )
    {
        super(GetFormacionTask.class.getSimpleName() , listener );
        this.context = context;
    }

    @Override
    protected Resultado<Boolean> inBackground( Void... voids )
    {
        AuthCookie authCookie = DB.getAuthCookie(context);
        return  Procesos.sincronizarContenido( context, authCookie, true );
    }
}

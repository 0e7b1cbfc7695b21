package com.norreto.sos.core.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.norreto.sos.core.android.tapsteps.IStepManager;
import com.norreto.sos.core.android.tapsteps.StepManager;
import com.norreto.sos.core.android.tapsteps.TapEvents;
import com.norreto.sos.core.android.tapsteps.TapStep;

import java.util.List;

/**
 * The application of an app on the core: it starts the login and the session's check, names the
 * subscription screen and holds the tap-step tutorials.
 */
public abstract class SOSCoreApp extends Application implements IStepManager {

    public abstract void startLogin(Activity from, boolean finishAfter);

    public abstract void startValidateAuthCookie(Context context);

    public abstract Class getDossierSusciptionActivityClass();

    public abstract List<TapStep> getTapSteps();

    public TapStep findTapStep(TapEvents.EVENTS event, String action) {
        return new StepManager() {
            @Override
            public List<TapStep> getTapSteps() {
                return SOSCoreApp.this.getTapSteps();
            }
        }.findTapStep(event, action);
    }
}

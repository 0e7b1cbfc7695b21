/*
 * Contract for listing tap steps and finding one by event and action.
 */
package com.norreto.sos.core.android.tapsteps;

import java.util.List;

public interface IStepManager {
    List<TapStep> getTapSteps();

    TapStep findTapStep(TapEvents.EVENTS event, String action);
}

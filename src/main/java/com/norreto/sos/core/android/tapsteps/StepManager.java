/*
 * Subclasses supply the step list; findTapStep scans it in list order and returns the first step
 * whose event and action both match, or null when none does.
 */
package com.norreto.sos.core.android.tapsteps;

import java.util.List;

public abstract class StepManager implements IStepManager {

    public abstract List<TapStep> getTapSteps();

    public TapStep findTapStep(TapEvents.EVENTS event, String action) {
        for (TapStep step : getTapSteps()) {
            if (step.event.equals(event) && step.action.equals(action)) {
                return step;
            }
        }
        return null;
    }

}

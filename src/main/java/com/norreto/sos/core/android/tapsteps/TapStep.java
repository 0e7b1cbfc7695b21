/*
 * Immutable step that StepManager finds by its event and action pair; both constructors set
 * cancelable to true, and the five-argument form leaves extra null.
 */
package com.norreto.sos.core.android.tapsteps;

public class TapStep {
    /**
     * Must not be null for lookups, since StepManager calls equals on this field directly.
     */
    public final TapEvents.EVENTS event;
    public final String action;
    public final String id;
    public final String title;
    public final String description;
    public final boolean cancelable;
    public final String extra;

    public TapStep(TapEvents.EVENTS event, String action, String id, String title, String description) {
        this.event = event;
        this.action = action;
        this.id = id;
        this.title = title;
        this.description = description;
        this.cancelable = true;
        this.extra = null;
    }

    public TapStep(TapEvents.EVENTS event, String action, String id, String title, String description, String extra) {
        this.event = event;
        this.action = action;
        this.id = id;
        this.title = title;
        this.description = description;
        this.cancelable = true;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

}

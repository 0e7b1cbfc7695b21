/*
 * Supplies the registration pages and the tap-step tutorial definitions to the shared app code.
 * getTapSteps builds its list on first call, taking titles and descriptions from string resources,
 * and keeps it for later calls.
 */
package com.norreto.sswing;

import android.support.v4.app.Fragment;

import com.norreto.sos.core.android.tapsteps.TapEvents;
import com.norreto.sos.core.android.tapsteps.TapStep;
import com.norreto.sswing.fragment.Registro1Fragment;
import com.norreto.sswing.fragment.Registro2Fragment;
import com.norreto.sswing.fragment.Registro3Fragment;
import com.sos.escolar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app: CommonSOSApp with its registration pages and its tap-step tutorials.
 */
public class SwingApp extends CommonSOSApp {
    private List<TapStep> tapSteps;

    /**
     * Returns fresh fragment instances in a new mutable list on each call, so callers may add,
     * remove or reorder pages without affecting each other.
     */
    public static List<Fragment> getRegistroFragmentList() {
        return new ArrayList<>(Arrays.<Fragment>asList(new Registro1Fragment(), new Registro2Fragment(), new Registro3Fragment()));
    }

    @Override
    public List<TapStep> getTapSteps() {
        // Built once on first call and then cached. The Arrays.asList result is fixed-size, so
        // callers can't add or remove steps. Each step pairs an event with the view to point at
        // and a preference id.
        if (tapSteps == null) {
            tapSteps = Arrays.asList(
                    new TapStep(TapEvents.EVENTS.ON_SHOW_MAIN, TapEvents.ACTIONSS.CHAT_BUTTON, "tap_main_chat",
                            getString(R.string.tap_main_chat_title), getString(R.string.tap_main_chat_description)),
                    new TapStep(TapEvents.EVENTS.ON_EXPAND_COURSE, TapEvents.ACTIONSS.LESSON, "tap_course_lesson",
                            getString(R.string.tap_course_lesson_title), getString(R.string.tap_course_lesson_description)),
                    new TapStep(TapEvents.EVENTS.ON_BACK_FROM_LESSON, TapEvents.ACTIONSS.CHAT_BUTTON, "tap_back_from_lesson",
                            getString(R.string.tap_back_from_lesson_title), getString(R.string.tap_back_from_lesson_description)),
                    new TapStep(TapEvents.EVENTS.ON_SHOW_ISSUE, TapEvents.ACTIONSS.SEND_MESSAGE_BUTTON, "tap_issue_send",
                            getString(R.string.tap_issue_send_title), getString(R.string.tap_issue_send_description)));
        }
        return tapSteps;
    }
}

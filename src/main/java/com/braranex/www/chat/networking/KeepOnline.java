/*
 * Keeps a user marked as online while a fragment is in use by calling
 * PersonalNetworking.updateOnlineTimestamp on a repeating Handler schedule. keepOnline(true)
 * starts the loop at once and keepOnline(false) stops it. Each run schedules the next only if the
 * update succeeded.
 */
package com.braranex.www.chat.networking;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class KeepOnline {


    /**
     * Delay in milliseconds between two successful timestamp updates.
     */
    public final static int PERIODIC_MILLIS = 0x3A98;
    public final static int PERIODIC_LATENCY_MILLIS = 180000;

    private final static String TAG = "KeepOnline";
    Fragment fragment;
    private long keepStarted;
    private Handler handler;
    private boolean keepOnline =  false;

    public KeepOnline(Fragment fragment){
        this.fragment = fragment;
        // The Handler binds to the Looper of the constructing thread, so the constructor must run
        // on a thread that has one, such as the main thread.
        this.handler = new Handler();
    }

    public void keepOnline(boolean keep) {
        this.keepOnline = keep;
        if (keep) {
            keepStarted = System.currentTimeMillis();
            // Removing pending callbacks before posting keeps repeated keepOnline(true) calls from
            // starting parallel update loops.
            handler.removeCallbacks(mUpdateOnline);
            handler.post(mUpdateOnline);
        }
        else {
            handler.removeCallbacks(mUpdateOnline);
        }
    }

    /**
     * The loop ends for good when the flag is cleared, the fragment is detached, the update
     * returns false or an exception is thrown; only another keepOnline(true) restarts it.
     */
    private Runnable mUpdateOnline = new Runnable() {
        public void run() {
            if (!keepOnline) {
                return;
            }
            if (fragment.isDetached()){
                return;
            }
            try {
                boolean success = PersonalNetworking.getInstance().updateOnlineTimestamp();
                if (success) {
                    handler.postDelayed(this, PERIODIC_MILLIS);
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    };

}

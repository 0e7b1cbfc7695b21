package com.norreto.sos.core.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public abstract class CoreIntentService extends IntentService {
    private static final String TAG = "CoreIntentService";
    public static final int NO_STATE = 0;
    /**
     * The progress indicates that the action has started
     */
    public static final int STATE_ACTION_START = 1;
    /**
     * The progress indicates that action is done.
     */
    public static final int STATE_ACTION_DONE = 2;
    /**
     * The progress indicates that the action failed.
     */
    public static final int STATE_ACTION_ERROR = -1;
    /**
     * The intent extra data key, from your service, for status data
     */
    public static final String EXTENDED_DATA_STATUS = "com.norreto.sswing.extra.STATUS";
    /**
     * The intent extra data key, from your service, for the error data
     */
    public static final String EXTENDED_DATA_ERROR = "com.norreto.sswing.extra.ERROR";
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public CoreIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent: " + intent);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    protected void notificarEstado(String action, int estado) {
        notificarEstado(action, estado, null);
    }

    protected void notificarEstado(String action, int estado, Bundle extras) {
        Log.d(TAG, "notificarEstado. action: " + action + ", estado: " + estado + ", extras: " + extras);
        Intent localIntent = new Intent();
        // El Intent debe incluir la acción y cualquier categoría adicional que su aplicación quiera manejar
        localIntent.setAction(action);
        // Incluye cualquier dato extendido
        localIntent.putExtra(EXTENDED_DATA_STATUS, estado);
        if (extras != null) {
            localIntent.putExtras(extras);
        }
        // Broadcasts. The message will be received by any registered receiver
        localBroadcastManager.sendBroadcast(localIntent);
    }

    protected void notificarError(String action, String error) {
        Log.d(TAG, "notificarError: " + error);
        Intent localIntent = new Intent();
        // El Intent debe incluir la acción y cualquier categoría adicional que su aplicación quiera manejar
        localIntent.setAction(action);
        // Incluye cualquier dato extendido
        localIntent.putExtra(EXTENDED_DATA_STATUS, STATE_ACTION_ERROR);
        localIntent.putExtra(EXTENDED_DATA_ERROR, error);
        // Broadcasts. The message will be received by any registered receiver
        localBroadcastManager.sendBroadcast(localIntent);
    }
}

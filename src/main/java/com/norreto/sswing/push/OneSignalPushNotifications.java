/*
 * Configures the OneSignal SDK for the app and exposes its subscription state. iniciar must run
 * before the other methods. It makes notifications display while the app is in focus, unsubscribes
 * the device when notifications are disabled, and registers the given handler for both receipt and
 * opening. It then adds observers and logs a snapshot of the current state. Subscription changes
 * forward the new and previous user ids to SwingIntentService. setEnabled and getUserId act on
 * OneSignal's global state, not on this instance.
 */
package com.norreto.sswing.push;

import android.content.Context;
import android.util.Log;

import com.norreto.sswing.service.SwingIntentService;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

public class OneSignalPushNotifications
{
    private static final String TAG = "OneSignalPush";
    private final Context context;

    public OneSignalPushNotifications( Context context )
    {
        // The application context is kept, so an Activity passed in is not retained by the
        // long-lived observers registered below.
        this.context = context.getApplicationContext();

    }

    public void iniciar( IOneSignalHandler handler )
    {
        OneSignal.startInit( context )
                 .inFocusDisplaying( OneSignal.OSInFocusDisplayOption.Notification )
                 .unsubscribeWhenNotificationsAreDisabled( true )
                 .setNotificationReceivedHandler( handler )
                 .setNotificationOpenedHandler( handler )
                 .init();

        // Permission changes are only logged.
        OneSignal.addPermissionObserver( new OSPermissionObserver()
        {
            @Override
            public void onOSPermissionChanged( OSPermissionStateChanges stateChanges )
            {
                Log.d( TAG, "onOSPermissionChanged: " + stateChanges );
            }
        } );

        OneSignal.addSubscriptionObserver( new OSSubscriptionObserver()
        {
            @Override
            public void onOSSubscriptionChanged( OSSubscriptionStateChanges stateChanges )
            {
                Log.d( TAG, "onOSSubscriptionChanged: " + stateChanges );
                // getTo is the new state and getFrom the previous one; the new id is passed first
                // and the old id second.
                String userIdTo = stateChanges.getTo().getUserId();
                String userIdFrom = stateChanges.getFrom().getUserId();
                SwingIntentService.startUpdatePushNotificationUserId( context, userIdTo,
                                                                      userIdFrom );
            }
        } );

        // Diagnostic only: the values are logged at error level and not stored or returned.
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        boolean enabled = status.getPermissionStatus().getEnabled();
        boolean subscribed = status.getSubscriptionStatus().getSubscribed();
        boolean userSubscriptionSetting = status.getSubscriptionStatus().getUserSubscriptionSetting();
        String userId = status.getSubscriptionStatus().getUserId();
        String pushToken = status.getSubscriptionStatus().getPushToken();
        Log.e( TAG, "enabled   : " + enabled );
        Log.e( TAG, "subscribed: " + subscribed );
        Log.e( TAG, "setting   : " + userSubscriptionSetting );
        Log.e( TAG, "userID    : " + userId );
        Log.e( TAG, "pushToken : " + pushToken );
    }

    public void setEnabled( boolean enabled )
    {
        // Toggles this device's OneSignal subscription; the system notification permission is
        // unaffected.
        OneSignal.setSubscription( enabled );
    }

    public String getUserId()
    {
        // Stays null when the status query throws or no id has been assigned yet.
        String userId = null;
        try
        {
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            userId = status.getSubscriptionStatus().getUserId();
        }
        catch ( Exception e )
        {
            Log.e( TAG, "getUserId", e );
        }
        return userId;
    }
}

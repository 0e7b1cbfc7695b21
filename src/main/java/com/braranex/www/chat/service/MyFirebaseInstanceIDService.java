/*
 * Forwards a refreshed Firebase messaging token to the chat backend for the logged-in user.
 * onTokenRefresh reads the new token and calls sendRegistrationToServer. That method is public and
 * static, so other code can also push a token with any Context.
 */
package com.braranex.www.chat.service;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.LoginUtil;
import com.braranex.www.chat.core.SPreferenceUtil;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.networking.IssueAdminNetworking;
import com.braranex.www.chat.networking.IssueNetworking;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG_CLAZZ = MyFirebaseInstanceIDService.class.getCanonicalName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG_CLAZZ, "Refreshed token received");
        sendRegistrationToServer(MyFirebaseInstanceIDService.this, refreshedToken);
    }

    public static void sendRegistrationToServer(Context context, String refreshedToken) {
        try 
        {
            // Preferences are initialized with the given context before LoginUtil reads the
            // current user.
            SPreferenceUtil.initSPreference(context);
            LoginUtil.User currentUser = LoginUtil
                    .getInstance()
                    .getUser();

            // A user who is not logged in sends nothing. Admins register the token together with
            // the configured admin channels, and everyone else registers as a client.
            if (currentUser.isLogin()) {
                if (SOSChat.getConfig().isAdmin()) {
                    ChannelMVP[] adminChannels = SOSChat.getConfig().getAdminChannels();
                    IssueAdminNetworking.pushNotificationAdmin(currentUser.getEmail(), refreshedToken, adminChannels);
                } else {
                    IssueNetworking.pushNotificationClient(currentUser.getEmail(), refreshedToken);
                }

            }
        } catch (LoginUtil.LoginUtilException e) {
            // Login failures and all other exceptions are only logged, so a failed send is not
            // retried here.
            Log.e(TAG_CLAZZ, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG_CLAZZ, e.getMessage(), e);
        }
    }
}

/*
 * Runs a single avatar upload as a started service and reports to an optional caller listener.
 * Callers build the intent with startCommand, which also stores the listener in a static field,
 * and then start the service. onStartCommand checks the intent, builds the storage path and
 * uploads through PhotoStorage. On success the avatar URL is saved with IssueNetworking.setAvatar
 * and the service stops itself; onDestroy clears the listener.
 */
package com.braranex.www.chat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.FileUtil;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.networking.IssueNetworking;
import com.braranex.www.chat.networking.storage.ITaskUpload;
import com.braranex.www.chat.networking.storage.PhotoStorage;

public class UploadAvatarService extends Service {

    private static final String TAG_CLAZZ = UploadAvatarService.class.getCanonicalName();
    /**
     * The field is static, so only the listener from the latest startCommand call is kept;
     * onDestroy sets it back to null.
     */
    private static ITaskUpload uploadAvatarListener;

    public static Intent startCommand(Context context, String email, Uri uri, ITaskUpload listener) {
        Intent intent = new Intent(context, UploadAvatarService.class);
        intent.putExtra("key.current.user.email", email);
        intent.setData(uri);
        // The listener is stored when the intent is built, not when the service starts, so it must
        // be set before startService is called.
        uploadAvatarListener = listener;
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_CLAZZ, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent, email extra or data uri stops the service without notifying the
        // listener.
        if (intent == null
                || intent.getStringExtra("key.current.user.email") == null
                || intent.getData() == null) {
            Log.d(TAG_CLAZZ, "Intent is null.");
            stopSelf();
            return START_STICKY;
        }

        try {
            final String currentUserEmail = intent.getStringExtra("key.current.user.email");
            final Uri uri = intent.getData();

            // The path has the form /<environment>/<converted config email>/avatar<extension>. The
            // folder uses the configured user email, while setAvatar below receives the email from
            // the intent.
            final String environment = SOSChat.getConfig().getEnvironment();
            final String email = StringUtil.convertPointToPercentage(SOSChat.getConfig().getUserEmail());
            final String fileName = "avatar" + FileUtil.getExtension(uri);
            String path = "/".concat(environment).concat("/").concat(email).concat("/").concat(fileName);

            new PhotoStorage(uri).upload(path, new ITaskUpload() {
                @Override
                public void onSuccess(String avatar) {
                    // The backend record is updated before the caller's listener hears of the
                    // success.
                    IssueNetworking.setAvatar(currentUserEmail, avatar);
                    if (uploadAvatarListener != null) uploadAvatarListener.onSuccess(avatar);

                    Log.d(TAG_CLAZZ, "onSuccess " + avatar);
                    UploadAvatarService.this.stopSelf();
                }

                @Override
                public void onProgress(int progress) {
                    // Progress percentages are passed straight to the caller's listener when one
                    // is set.
                    if (uploadAvatarListener != null) uploadAvatarListener.onProgress(progress);
                }

                @Override
                public void onFailure(Exception e) {
                    Log.d(TAG_CLAZZ, "onFailure", e);
                    UploadAvatarService.this.stopSelf();
                    if (uploadAvatarListener != null) uploadAvatarListener.onFailure(e);
                }
            });

        } catch (Exception e) {
            // Any exception from reading the config, building the path or starting the upload also
            // stops the service and reaches the listener.
            e.printStackTrace();
            Log.d(TAG_CLAZZ, String.valueOf(e.getMessage()));
            stopSelf();
            if (uploadAvatarListener != null) uploadAvatarListener.onFailure(e);
        }
        // START_STICKY asks the system to restart the service if it is killed. A restart delivers
        // a null intent, which ends in the first check.
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only started use applies.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uploadAvatarListener = null;
        Log.d(TAG_CLAZZ, "onDestroy");
    }
}

/*
 * Turns incoming Firebase data messages about chat issues into system notifications that open
 * MessageChatActivity. onMessageReceived first marks the message as received, then skips the issue
 * already open in MessageChatFragment. It builds a Bundle of issue details and hands it to
 * sendNotification. sendNotification picks the icon and text by message type, throttles the sound
 * through the static date field, and gives each notification a fresh id from the static counter.
 * isExecute checks whether a foreground process named by APP_ID is currently showing the same
 * issue.
 */
package com.braranex.www.chat.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.mvp.view.activity.MessageChatActivity;
import com.braranex.www.chat.mvp.view.fragment.MessageChatFragment;
import com.braranex.www.chat.networking.MessageNetworking;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationService extends FirebaseMessagingService {

    /**
     * Keys of the data payload map that comes with each remote message.
     */
    private static final String KEY_ROL = "rol";
    private static final String KEY_TYPE = "type";
    private static final String KEY_BODY = "body";
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "url";
    private static final String KEY_UID_ISSUE = "uid_issue";
    private static final String KEY_NAME_ISSUE = "name_issue";
    private static final String KEY_EMAIL_ISSUE = "email_issue";
    private static final String KEY_ISSUE_ID = "issue_id";
    private static final String KEY_UID_EMAIL_ISSUE = "uid_email_issue";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_UID_MESSAGE = "uid_message";
    private static final String KEY_STATUS_ISSUE = "status_issue";
    private static final String KEY_USERNAME = "username";
    /**
     * Compared case-insensitively with the status_issue value; a match sets key.lock to true in
     * the bundle.
     */
    private static final String LOCK_ROOM = "true";
    /**
     * Process name that isExecute matches against the running processes.
     */
    private static final String APP_ID = "com.ssgolftraining.android";
    private static final String TAG_CLAZZ = NotificationService.class.getCanonicalName();
    /**
     * Base request code; adding the notification id gives each PendingIntent its own code, so the
     * extras of one notification are not replaced by a later one.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Time the notification sound last played. It is static, so the 10 second throttle spans every
     * message handled by the process.
     */
    private static Date date;
    /**
     * Source of notification ids, shared across calls; the first increment yields 1.
     */
    private static AtomicInteger mAtomicInt = new AtomicInteger(0);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only payloads that carry both an issue uid and a user id are handled; anything else is
        // ignored without logging.
        if (remoteMessage.getData() != null
                && remoteMessage.getData().containsKey(KEY_UID_ISSUE)
                && remoteMessage.getData().containsKey(KEY_USER_ID)) {

            String issueUid = remoteMessage.getData().get(KEY_UID_ISSUE);
            String messageUid = remoteMessage.getData().get(KEY_UID_MESSAGE);
            String emailIssue = remoteMessage.getData().get(KEY_EMAIL_ISSUE);

            // The message is marked as received on the server whenever both uids are present, even
            // if no notification follows. The issue email is first passed through
            // convertPointToPercentage.
            if (!StringUtil.empty(issueUid) && !StringUtil.empty(messageUid)) {
                String email = StringUtil.convertPointToPercentage(emailIssue);
                MessageNetworking.getInstance().setMessageReceived(issueUid, messageUid, email, true);
            }

            // No notification is shown for the issue currently open in the chat screen; this
            // comparison is case-sensitive.
            if (issueUid.equals(MessageChatFragment.current_issue_id_opened)) return;

            // idUser stays null when user_id is not a valid long, such as "12a", and that
            // suppresses the notification below.
            Long idUser = null;

            try {
                idUser = Long.valueOf(remoteMessage.getData().get(KEY_USER_ID));
            } catch (NumberFormatException e) {
                Log.e(TAG_CLAZZ, "onMessageReceived", e);
            }

            // The email stays null when none is configured or when reading the config throws;
            // either case also suppresses the notification.
            String currentUserEmail = null;
            try {
                currentUserEmail = SOSChat.getConfig().getUserEmail();
                if (currentUserEmail != null) currentUserEmail = StringUtil.convertPointToPercentage(currentUserEmail);
            } catch (Exception e) {
                Log.e(TAG_CLAZZ, "onMessageReceived", e);
            }

            // The role passed on is the opposite of the sender: a message from an admin yields
            // client, one from a client yields admin, and any other or missing sender keeps the
            // default client.
            String rol = "client";

            try {
                String sender = remoteMessage.getData().get("sender");
                if ("admin".equalsIgnoreCase(sender)) {
                    rol = "client";
                } else if ("client".equalsIgnoreCase(sender)) {
                    rol = "admin";
                }
            } catch (Exception e) {
                Log.e(TAG_CLAZZ, "onMessageReceived", e);
            }

            // A notification is built only with a parsed user id and a known current user email,
            // and only when isExecute does not report the issue as shown in the foreground.
            if (idUser != null
                    && currentUserEmail != null
                    && !isExecute(issueUid)) {

                Map<String, String> data = remoteMessage.getData();
                String nameIssue = StringUtil.getTitle(remoteMessage.getData().get(KEY_NAME_ISSUE));
                String uidEmailIssue = remoteMessage.getData().get(KEY_UID_EMAIL_ISSUE);
                String username = remoteMessage.getData().get(KEY_USERNAME);
                String status = remoteMessage.getData().get(KEY_STATUS_ISSUE);
                String idRoom = remoteMessage.getData().get(KEY_ISSUE_ID);

                // Extras attached to the intent that opens MessageChatActivity. key.username
                // receives the current user's converted email, and key.lock follows the status
                // comparison with LOCK_ROOM.
                Bundle bundle = new Bundle();
                bundle.putString("key.id.issue", issueUid);
                bundle.putString("key.name.room", nameIssue);
                bundle.putString("key.user.email", uidEmailIssue);
                bundle.putString("key.email", emailIssue);
                bundle.putString("key.username", currentUserEmail);
                bundle.putBoolean("key.lock", LOCK_ROOM.equalsIgnoreCase(status));
                bundle.putLong("key.user.id", idUser);
                bundle.putString("key.room.id", idRoom);
                bundle.putString("key.rol", rol);

                // The title goes through StringUtil.getTitle like the room name; body and type are
                // passed on unchanged.
                sendNotification(StringUtil.getTitle(data.get(KEY_TITLE)), data.get(KEY_BODY), data.get(KEY_TYPE), bundle);
            }
        }
    }

    private void sendNotification(String title, String body, String type, Bundle params) {
        Log.e(TAG_CLAZZ, "sendNotification. title: " + title + ", body: " + body);
        // CLEAR_TOP reuses an existing MessageChatActivity in the task and closes the activities
        // above it, instead of stacking another one.
        Intent intent = new Intent(this, MessageChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(params);

        // The first notification gets id 1 and request code 101, the next gets 2 and 102, so
        // earlier notifications stay visible and keep their own intents. FLAG_ONE_SHOT lets each
        // pending intent fire only once.
        int notificationId = mAtomicInt.incrementAndGet();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE + notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = getString(R.string.default_notification_channel_id);
        int icon = R.drawable.ic_round_message;

        // Image and audio messages replace the body with a fixed resource string and use a
        // matching icon. Any other type keeps the payload body and the default message icon.
        switch (type) {
            case "image": {
                icon = R.drawable.ic_round_insert_photo_two;
                body = getResources().getString(R.string.message_image);

                break;
            }


            case "audio": {
                icon = R.drawable.ic_round_keyboard_voice;
                body = getResources().getString(R.string.message_voice);


                break;
            }

            default: {
                break;
            }
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        // On Lollipop and above the type-specific icon is used; older versions use the host app
        // icon taken from the config.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(icon);
        } else {
            notificationBuilder.setSmallIcon(SOSChat.getConfig().getAppResourceIcon());
        }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        long currentTime = Calendar.getInstance().getTimeInMillis();

        // Play the sound at most once per 10 seconds, otherwise stay silent
        if (date == null) {
            notificationBuilder.setSound(defaultSoundUri);
            date = new Date(currentTime);
        } else {
            // Example: with the last sound at 1,000,000 ms, a message at 1,008,000 ms gives a gap
            // of 8,000, which is not over 10,000, so it is silent. A message at 1,012,000 ms plays
            // the sound and resets date. Math.abs also treats a clock that went backwards as a
            // gap.
            if (Math.abs(date.getTime() - currentTime) > 10000L) {
                notificationBuilder.setSound(defaultSoundUri);
                date = new Date(currentTime);
            } else {
                // In the silenced case, an all-zero vibration pattern replaces the default
                // vibration.
                notificationBuilder.setVibrate(new long[] { 0, 0, 0, 0, 0 });
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O every notification must belong to a channel. Creating a channel that
        // already exists leaves it unchanged, so this call can repeat on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder.setChannelId(channelId);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Walks the running processes and returns true only when the process named APP_ID is in the
     * foreground and the open issue id matches idIssue, ignoring case. It returns false when no
     * process matches.
     */
    private boolean isExecute(String idIssue) {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {

            if (APP_ID.equalsIgnoreCase(runningProcess.processName)
                    && ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == runningProcess.importance) {

                if (idIssue.equalsIgnoreCase(MessageChatFragment.current_issue_id_opened)) {
                    return true;
                }
            }
        }

        return false;
    }
}

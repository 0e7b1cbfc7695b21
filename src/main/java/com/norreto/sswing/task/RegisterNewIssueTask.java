/*
 * Registers a new support issue for a channel through a web service, opens the chat room for it,
 * and reports the outcome. The constructor starts two asynchronous jobs: a Firebase ID token
 * refresh and a lookup of the user's issue count. inBackground waits for both, calls
 * handleActionRegisterNewIssue, and reads the tutorial and technical counters from the returned
 * issuesPack. It then calls openExisting and blocks until the room callback hands back either an
 * issue id or an error marker. A success logs an analytics event and returns the issue id, and any
 * failure becomes an error Resultado. onPostExecute posts a system notification with the result
 * when no listener is attached.
 */
package com.norreto.sswing.task;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.MalformedJsonException;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.utils.GenericListener;
import com.norreto.sos.core.webservices.RegisterNewIssue;
import com.norreto.sos.core.webservices.WebServices;
import com.norreto.sswing.activity.MainActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.JsonSyntaxException;
import com.braranex.www.chat.core.ManagementRoom;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.model.Issue;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.networking.IssueNetworking;
import com.sos.escolar.R;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class RegisterNewIssueTask extends SOSTask<String, Void, Resultado<String>> {

    private static final String TAG = "RegisterNewIssueTask";
    private static final String msgErrorTitle = "No se pudo iniciar la sala";
    /**
     * Marker that the room's error callback puts into blockingOpenExisting; inBackground compares
     * the taken value against it to tell a failure from a real issue id.
     */
    private static final String KEY_ISSUE_ERROR = "-";

    private final Context context;
    private final Context applicationContext;
    private final User user;
    private final int userId;
    private final String keyUserEmail;
    private final String userName;
    private final ChannelMVP channel;
    Task<GetTokenResult> tokenTask;
    private String titleIssue;

    /**
     * Capacity-one queues carry callback results to the background thread: take() in inBackground
     * blocks until the matching callback offers a value. offer() on a full queue returns false
     * without blocking, so any second value is dropped.
     */
    private ArrayBlockingQueue<IssueNetworking.IssuesCountResult> blockingIssuesCountResult = new ArrayBlockingQueue<>(1);
    private ArrayBlockingQueue<String> blockingOpenExisting = new ArrayBlockingQueue<>(1);

    public RegisterNewIssueTask(Context context, User user, ChannelMVP channel, FirebaseUser firebaseUser) {
        super(TAG);
        // An empty channel is only logged and reported to Crashlytics; construction carries on
        // with the same channel object.
        if (CoreUtils.empty(channel.channel)) {
            NullPointerException exc = new NullPointerException("channel is null in channel: " + channel.firebaseId);
            Log.e(TAG, exc.getMessage(), exc);
            Crashlytics.logException(exc);
        }
        this.context = context;
        this.applicationContext = context.getApplicationContext();
        this.user = user;
        userId = user.id;
        // The converted email is used both for the issue count lookup below and later as a room
        // key in openExisting, so the two always use the same form.
        keyUserEmail = StringUtil.convertPointToPercentage(user.email);
        userName = user.getFullName();
        this.channel = channel;
        // Passing true forces a fresh token. The request starts here so it runs before the task
        // executes, and inBackground waits for it with Tasks.await.
        tokenTask = firebaseUser.getIdToken(true);
        // The count arrives on a callback and is parked in blockingIssuesCountResult until
        // inBackground takes it.
        IssueNetworking.getIssuesCount(keyUserEmail, new GenericListener<IssueNetworking.IssuesCountResult>() {
            @Override
            public void onEvent(IssueNetworking.IssuesCountResult val) {
                blockingIssuesCountResult.offer(val);
            }
        });
    }

    @Override
    protected Resultado<String> inBackground(String... params) {
        Resultado<String> resultado = new Resultado<>();

        try {
            // Tasks.await blocks this thread and throws if the token task failed; the outer catch
            // turns that into the generic application error.
            GetTokenResult getTokenResult = Tasks.await(tokenTask);
            IssueNetworking.IssuesCountResult issuesCountResult = blockingIssuesCountResult.take();

            String token = getTokenResult.getToken();
            // The first parameter is the issue title. It is stored in a field because
            // showNotification reads it later on the main thread.
            titleIssue = params[0];
            Resultado<RegisterNewIssue> issueResult = handleActionRegisterNewIssue(context, channel.channel, token);
            if (!issueResult.getExito()) {
                return resultado.setError(issueResult.titleError, issueResult.msgError);
            }

            RegisterNewIssue respuesta = issueResult.respuesta;
            Integer tutorialCounter = null;
            Integer atcCounter = null;
            // Each counter is read in its own try, so a missing "global_tutorial" entry (a null
            // from get, then an exception on .counter) is logged and leaves that counter null
            // while the other is still read. openExisting accepts both as nullable.
            try {
                tutorialCounter = respuesta.issuesPack.get("global_tutorial").counter;
            } catch (Exception e) {
                RuntimeException rte = new RuntimeException("Error al obtener Global Tutorial", e);
                Crashlytics.logException(rte);
                Log.e(TAG, e.getMessage(), rte);
            }
            try {
                atcCounter = respuesta.issuesPack.get("global_atc").counter;
            } catch (Exception e) {
                RuntimeException rte = new RuntimeException("Error al obtener Global ATC", e);
                Crashlytics.logException(rte);
                Log.e(TAG, e.getMessage(), rte);
            }
            openExisting(titleIssue, issueResult.respuesta, issuesCountResult.totalCount, tutorialCounter, atcCounter);
            // Blocks until openExisting's callback offers either the new issue id or
            // KEY_ISSUE_ERROR.
            String issueId = blockingOpenExisting.take();
            if (issueId.equals(KEY_ISSUE_ERROR)) {
                resultado.setError(msgErrorTitle, context.getString(R.string.error_aplicacion));
            } else {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, issueId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, titleIssue);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);
                // The event name carries the channel id, so a channel "abc" logs "issue_abc".
                mFirebaseAnalytics.logEvent("issue_" + channel.channel, bundle);
                resultado.setRespuesta(issueId);
            }

        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(TAG, e.getMessage(), e);
            resultado.setError(msgErrorTitle, context.getString(R.string.error_aplicacion));
        }

        return resultado;
    }

    /**
     * Opens the local DB, reads the stored auth cookie and calls the register web service. A
     * successful HTTP response has three outcomes: an error field, which yields message_for_user
     * when it is non-empty and the raw error otherwise; an issue with an id, which saves the
     * returned issuesPack into the cookie's user so later reads see the updated counters; or
     * neither, which is a server-response error.
     */
    private static Resultado<RegisterNewIssue> handleActionRegisterNewIssue(Context context, String channel_id, String token) {
        DB db = null;
        Resultado<RegisterNewIssue> resultado = new Resultado<>();
        try {
            db = DB.newInstance(context);
            // Paso 1. Obtener la cuenta de usuario
            AuthCookie authCookie = db.authCookie.getAuthCookie();
            Response<RegisterNewIssue> response = WebServices.registerNewIssue(authCookie, channel_id, token);
            if (response.isSuccess()) {
                RegisterNewIssue respuesta = response.body();
                if (!CoreUtils.empty(respuesta.error)) {
                    Crashlytics.logException(new Exception("WebService error: " + respuesta.error + "\nmessage_for_user: " + respuesta.message_for_user));
                    resultado.setError(msgErrorTitle, StringUtil.empty(respuesta.message_for_user) ? respuesta.error : respuesta.message_for_user);
                } else if (respuesta.issue != null && !CoreUtils.empty(respuesta.issue.issue_id)) {
                    authCookie.user.issuesPack = respuesta.issuesPack;
                    db.authCookie.setAuthCookie(authCookie);
                    resultado.setRespuesta(respuesta);
                } else {
                    Crashlytics.logException(new RuntimeException("Respuesta de register_new_issue sin IssueID"));
                    resultado.setError(msgErrorTitle, context.getString(R.string.error_respuesta_servidor));
                }
            } else {
                ResponseBody errorBody = response.errorBody();
                // errorBody may be null. Calling string() can throw an IOException, which is
                // reported below as a connection error.
                String errorBodyVal = errorBody == null ? "" : errorBody.string();
                int code = response.code();
                Crashlytics.logException(new Exception("WebService errorBody: " + code + " - " + errorBodyVal));
                resultado.setError(msgErrorTitle, context.getString(R.string.error_servidor));
            }
        } catch (MalformedJsonException e) {
            Crashlytics.logException(e);
            Log.e(TAG, "handleActionRateAnIssue", e);
            resultado.setError(msgErrorTitle, context.getString(R.string.error_respuesta_servidor));
        } catch (JsonSyntaxException e) {
            Crashlytics.logException(e);
            Log.e(TAG, "handleActionRateAnIssue", e);
            resultado.setError(msgErrorTitle, context.getString(R.string.error_respuesta_servidor));
        } catch (IOException e) {
            Crashlytics.logException(e);
            Log.e(TAG, "handleActionRateAnIssue", e);
            resultado.setError(msgErrorTitle, context.getString(R.string.error_conexion));
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(TAG, "handleActionRateAnIssue", e);
            resultado.setError(msgErrorTitle, context.getString(R.string.error_aplicacion));
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return resultado;
    }

    /**
     * Builds the room keys from the user id. For example, user 42 and title "Ayuda" give
     * "42/CONTACTA/Ayuda" and "42/channel/" followed by the channel's firebaseId.
     */
    private void openExisting(String title, RegisterNewIssue issue, int issuesCount, @Nullable Integer numeroConsultasTutoriales, @Nullable Integer numeroConsultasTecnicas) {
        String title_issue = Long.toString(userId) + "/CONTACTA/" + title;
        String issueID = issue.issue.issue_id;
        String keyUserIdChannel = userId + "/channel/" + channel.firebaseId;
        ManagementRoom.getInstance().openExisting(
                issueID,
                userName,
                keyUserEmail,
                title_issue,
                userId,
                keyUserIdChannel,
                channel.firebaseId,
                channel.channel,
                channel.subChannel,
                issuesCount,
                numeroConsultasTutoriales,
                numeroConsultasTecnicas,
                new IssueNetworking.IIssueOpenRoom() {
                    @Override
                    public void success(String issue_id, Issue issue) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, issue_id);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext);
                            // Only tutorial counts of 0, 1 and 2 log a numbered event; null or any
                            // other count logs nothing.
                            if (numeroConsultasTutoriales != null) {
                                switch (numeroConsultasTutoriales) {
                                    case 0:
                                        mFirebaseAnalytics.logEvent("primera_consulta", bundle);
                                        break;
                                    case 1:
                                        mFirebaseAnalytics.logEvent("segunda_consulta", bundle);
                                        break;
                                    case 2:
                                        mFirebaseAnalytics.logEvent("tercera_consulta", bundle);
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            Crashlytics.logException(e);
                        }
                        // The offer comes after the try/catch, so the thread waiting in
                        // inBackground is released even if the analytics code throws.
                        blockingOpenExisting.offer(issue_id);
                    }

                    @Override
                    public void error() {
                        blockingOpenExisting.offer(KEY_ISSUE_ERROR);
                    }
                });
    }

    @Override
    protected void onPostExecute(Resultado<String> resultado) {
        super.onPostExecute(resultado);
        // The notification is shown only when no listener was given, since a listener receives the
        // result directly through the superclass.
        if (listener == null) {
            showNotification(resultado);
        }
    }

    private void showNotification(Resultado<String> resultado) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once; tapping the notification opens
        // MainActivity with the activities above it cleared.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 111, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channelID = context.getString(R.string.tutorias_notification_channel_id);
        String channelTitle = context.getString(R.string.tutorias_notification_channel_title);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelID)
                .setSmallIcon(R.drawable.ic_admin_chat);

        if (resultado.getExito()) {
            notificationBuilder.setContentTitle("Consulta creada");
            // titleIssue is still null if inBackground failed before reading params, so safeString
            // is applied to it.
            notificationBuilder.setContentText("Se ha creado tu consulta " + CoreUtils.safeString(titleIssue));
        } else {
            notificationBuilder.setContentTitle(resultado.titleError);
            notificationBuilder.setContentText(resultado.msgError);
        }

        notificationBuilder.setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(notificationSound);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. Creating a channel whose id
        // already exists is accepted by the platform, so this runs on every call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelID, channelTitle, importance);

            notificationBuilder.setChannelId(channelID);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The fixed id 0 makes each new result notification replace the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }
}

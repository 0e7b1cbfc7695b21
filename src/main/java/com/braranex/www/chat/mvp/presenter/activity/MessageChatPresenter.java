/*
 * Runs the chat screen's logic: it decides what the composer buttons show and do, records and
 * sends voice notes, sends text, image, file and lesson messages, and keeps the message list and
 * top panel in step with the server. User input arrives through sendMessage, galleryClick,
 * cameraClick and the top-panel click methods. Server changes arrive as event-bus callbacks and
 * through an issue listener, which updates the lock, date-proposal and video-call fields and then
 * calls refreshView. The setters for issue id, role, user ids and channel must run before
 * loadDataMessages. onSubscribe must come before any events are expected, and onUnsubscribe must
 * follow it to detach every listener.
 */
package com.braranex.www.chat.mvp.presenter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.task.SOSTask;
import com.norreto.sos.core.android.task.SOSTaskListener;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.Answer;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sos.core.utils.Validator;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ServerValue;
import com.braranex.www.chat.R;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.FileUtil;
import com.braranex.www.chat.core.PreviewImage;
import com.braranex.www.chat.core.SPreferenceUtil;
import com.braranex.www.chat.core.util.SingleMediaPlayerUtil;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.core.util.mediarecorder.IMediaRecorder;
import com.braranex.www.chat.core.util.mediarecorder.MediaRecorderException;
import com.braranex.www.chat.core.util.mediarecorder.MediaRecorderUtil;
import com.braranex.www.chat.model.Issue;
import com.braranex.www.chat.model.Message;
import com.braranex.www.chat.model.dao.MessageDao;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.mvp.model.ChannelMVP;
import com.braranex.www.chat.mvp.model.MessageMVP;
import com.braranex.www.chat.mvp.view.activity.MessageChatActivity;
import com.braranex.www.chat.mvp.view.adapter.holder.MessageChatViewHolder;
import com.braranex.www.chat.mvp.view.fragment.MessageChatFragment;
import com.braranex.www.chat.networking.IssueAdminNetworking;
import com.braranex.www.chat.networking.IssueNetworking;
import com.braranex.www.chat.networking.MessageNetworking;
import com.braranex.www.chat.networking.PersonalNetworking;
import com.braranex.www.chat.networking.SingleIssueNetworking;
import com.braranex.www.chat.networking.listener.MessageNetworkingListener;
import com.braranex.www.chat.networking.listener.MessageRemovedNetworkingListener;
import com.braranex.www.chat.networking.storage.Download;
import com.braranex.www.chat.networking.storage.FileStorage;
import com.braranex.www.chat.service.MessageUploadingListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All state lives in plain unsynchronized fields. The subscriber methods are declared with MAIN or
 * MAIN_ORDERED thread modes, and the view calls are made from those handlers and from UI
 * callbacks.
 */
public class MessageChatPresenter implements IMessagingChatPresenter {

    private static final String TAG_CLAZZ = MessageChatPresenter.class.getName();

    /**
     * Page size for history loading: refreshList asks for the shown count plus this value, and
     * messagesInit scrolls to this position after a refresh that brought new rows.
     */
    public static final int QUERY_NUMBER_MAX = 25;

    /**
     * Send-button state codes: sendMessage switches on them, and changeStateSendMessage maps each
     * one to an icon through STATE_SEND_MESSAGE_ICONS.
     */
    public static final int STATE_SEND_MESSAGE_VOICE = 200;
    public static final int STATE_SEND_MESSAGE_STOP = 201;
    private static final int STATE_SEND_MESSAGE_SEND = 202;
    private static final int STATE_SEND_MESSAGE_SEND_TEMP_AUDIO = 203;
    private static final int STATE_SEND_MESSAGE_LOCKED = 204;

    /**
     * Click kinds the view passes to sendMessage: only DOWN is acted on in the VOICE state, and
     * only LONG and UP in the STOP state.
     */
    public static final int TYPE_CLICK_SHORT = 1;
    public static final int TYPE_CLICK_LONG = 2;
    public static final int TYPE_CLICK_DOWN = 3;
    public static final int TYPE_CLICK_UP = 4;

    /**
     * State codes for the more-options button: galleryClick opens the send dialog in GALLERY and
     * discards the recording in DELETE_AUDIO.
     */
    private static final int STATE_MORE_OPTIONS_GALLERY = 100;
    private static final int STATE_MORE_OPTIONS_DELETE_AUDIO = 101;

    /**
     * Maps a more-options state code to its drawable. SparseIntArray.get returns 0 for a code that
     * was never put.
     */
    private static final SparseIntArray STATE_MORE_OPTIONS_ICONS = new SparseIntArray(2);

    static {
        STATE_MORE_OPTIONS_ICONS.put(STATE_MORE_OPTIONS_GALLERY, R.drawable.ic_clip);
        STATE_MORE_OPTIONS_ICONS.put(STATE_MORE_OPTIONS_DELETE_AUDIO, R.drawable.ic_round_delete);
    }

    /**
     * STOP, SEND and SEND_TEMP_AUDIO all map to the same send icon, so only stateSendMessage tells
     * them apart, not the icon.
     */
    private static final SparseIntArray STATE_SEND_MESSAGE_ICONS = new SparseIntArray(4);

    static {
        STATE_SEND_MESSAGE_ICONS.put(STATE_SEND_MESSAGE_VOICE, R.drawable.ic_microfono);
        STATE_SEND_MESSAGE_ICONS.put(STATE_SEND_MESSAGE_STOP, R.drawable.ic_enviar);
        STATE_SEND_MESSAGE_ICONS.put(STATE_SEND_MESSAGE_SEND, R.drawable.ic_enviar);
        STATE_SEND_MESSAGE_ICONS.put(STATE_SEND_MESSAGE_SEND_TEMP_AUDIO, R.drawable.ic_enviar);
        STATE_SEND_MESSAGE_ICONS.put(STATE_SEND_MESSAGE_LOCKED, R.drawable.ic_round_lock);
    }

    /**
     * Initial states match an empty composer: a microphone button and the gallery attachment
     * button.
     */
    private int stateMoreOptions = STATE_MORE_OPTIONS_GALLERY;
    private int stateSendMessage = STATE_SEND_MESSAGE_VOICE;

    private boolean stateChild = false;

    /**
     * Identity and room fields filled in by the setters. Code paths compare rol with "admin", and
     * any other value takes the client branches.
     */
    private String currentUserId = "";
    private String nameRoom = "";
    private String username = "";
    private long userId = 0L;
    private String roomId = "";
    private String supportChannel = "";
    private String rol = "client";
    /**
     * Null or empty until set or until createNewRoom succeeds. While empty, every send goes
     * through createNewRoom.
     */
    private String issueId;
    private String roomUid;
    private String destinationUserid;
    private Issue issue;

    private MessageChatFragment messagingChatView;
    private Context context;

    /**
     * Number of rows shown when refreshList started. messagesInit compares it with the reloaded
     * size to choose the scroll target.
     */
    private int lastItemCount;
    private MessageNetworking messageNetworking = MessageNetworking.getInstance();

    /**
     * Reacts to server changes of the watched issue. A false status locks the composer, and the
     * date proposal is copied. The video-call fields are copied only when the config enables video
     * calls and are cleared otherwise. refreshView then redraws and the outside listener is told.
     * An event for a different key is logged and reported without touching any state.
     */
    private SingleIssueNetworking singleIssueNetworking =
            new SingleIssueNetworking(new SingleIssueNetworking.IssueChangedListener() {
                @Override
                public void onIssueChanged(String keyIssue, Issue issue) {
                    if (keyIssue.equals(issueId)) {
                        boolean isLocked = !issue.getStatus();
                        setLock(isLocked);
                        proposeDateOptions = issue.getProposeDateOptions();
                        if (SOSChat.getConfig().hasVideocall()) {
                            videoCallState = issue.getVideoCallState();
                            videoCallClientToken = issue.getVideoCallClientToken();
                        } else {
                            videoCallState = null;
                            videoCallClientToken = null;
                        }
                        refreshView();
                        if (messageChatListener != null) {
                            messageChatListener.onRoomUpdated();
                        }
                    } else {
                        Exception ex = new RuntimeException("singleIssueNetworking" +
                                " issue key no coincidentes" +
                                ", currentKeyIssue: " + issueId +
                                " eventKeyIssue: " + keyIssue);
                        Log.e(TAG_CLAZZ, ex.getMessage(), ex);
                        Crashlytics.logException(ex);
                    }
                }
            });
    /**
     * Set by refreshList and cleared by messagesInit, or by refreshList itself when there is no
     * issue. While true, further refresh requests are ignored.
     */
    private boolean isRefreshing = false;
    /**
     * Handles "DOWNLOAD_RECEIVER" broadcasts carrying a DownloadVoice parcel in the bundle under
     * "key.download". It downloads the message link into a new cache file, reports progress on the
     * row, and stores the local path once the download completes.
     */
    private BroadcastReceiver receiverDownload = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("key.download");
            final MessageChatViewHolder.DownloadVoice download = bundle.getParcelable("key.download.voice");

            File file = FileUtil.getNewCacheFileNameBase("download");

            Download downloader = new Download(file, download.getMessage(), download.getMessageDTO()) {
                @Override
                public void onSuccess(File finalLocalFile, MessageMVP messageMVP, MessageDTO messageDTO) {
                    try {
                        MessageDao messageDao = new MessageDao(context);
                        messageDTO.setNameFile(finalLocalFile.getAbsolutePath());

                        // Both branches end with the download flag set. A row not yet flagged is
                        // inserted with save, and an already flagged one is rewritten with update.
                        // A constraint violation from either call is only logged.
                        if (!messageDTO.isDownload()) {
                            messageDTO.setDownload(true);
                            messageDao.save(messageDTO);
                        } else {
                            messageDTO.setDownload(true);
                            messageDao.update(messageDTO);
                        }
                        Log.d(TAG_CLAZZ, "onSuccess" + MessageChatPresenter.this.toString());
                    } catch (SQLiteConstraintException sql) {
                        Log.d(TAG_CLAZZ, sql.getMessage());
                    } finally {
                        // Runs even after a caught constraint error, so the row always shows the
                        // finished download. An uncaught exception still propagates after this
                        // refresh.
                        messagingChatView.updateMessageInRecycler(messageMVP);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    // Mutates the message object taken from the parcel and pushes it to the list,
                    // so the row can draw the percentage while the file downloads.
                    MessageMVP message = download.getMessage();
                    message.setProgress(progress);
                    messagingChatView.updateMessageInRecycler(message);
                }
            };

            FileStorage storage = new FileStorage();

            storage.download(download.getMessage().getLink(), downloader);
        }
    };

    /**
     * When true, an empty first message list on an unlocked room shows the introduction wizard
     * (see messagesInit).
     */
    private boolean showConoceteTapTarget = false;
    /**
     * Kept so onUnsubscribe can detach the task listener if the screen goes away while an issue is
     * being created.
     */
    private SOSTask<String, Void, Resultado<String>> registerNewIssueTask;

    /**
     * Copied from each matching issue update. videoCallState is a VideoCallState name, and
     * refreshView uses the video-call panel while it is non-empty and not FINISHED.
     */
    private String videoCallState;
    private String videoCallClientToken;
    private Issue.ProposeDateOptions proposeDateOptions;

    /**
     * Only stores references. No receiver, bus subscription or server listener exists until
     * onSubscribe and loadDataMessages run.
     */
    public MessageChatPresenter(Context context, MessageChatFragment messagingChatView) {
        this.context = context;
        this.messagingChatView = messagingChatView;
    }

    @Override
    public void onSubscribe() {
        // Starts event-bus delivery to the @Subscribe methods below and the download receiver.
        // onUnsubscribe undoes both, so the two calls must be paired.
        EVENT_BUS.register(this);

        IntentFilter filter = new IntentFilter("DOWNLOAD_RECEIVER");
        // From API 33 (TIRAMISU) a receiver registered at runtime must state whether it is
        // exported. RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiverDownload, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiverDownload, filter);
        }
    }

    @Override
    public void onUnsubscribe(boolean subscribe) {
        // The boolean argument is not used. Everything started by onSubscribe and loadDataMessages
        // is detached here. unregisterReceiver throws IllegalArgumentException if onSubscribe
        // never registered the receiver.
        EVENT_BUS.unregister(this);
        context.unregisterReceiver(receiverDownload);

        messageNetworking.removeListeners();
        PersonalNetworking.getInstance().removeListeners();
        singleIssueNetworking.removeRoomListeners();
        if (registerNewIssueTask != null) {
            registerNewIssueTask.removeListener();
        }
    }

    @Override
    public void textChangedInMessageET(String text) {
        // Whitespace-only text counts as empty. For example, "   " shows the microphone and the
        // camera button, while "hi" switches to the send state and hides the camera.
        if (text.trim().isEmpty()) {
            changeStateSendMessage(STATE_SEND_MESSAGE_VOICE, true);
            changeStateCamera(true);
        } else {
            changeStateSendMessage(STATE_SEND_MESSAGE_SEND, true);
            changeStateCamera(false);
        }
    }

    /**
     * Makes the premium-schedule notice appear at most once per presenter. It becomes true only
     * when the notice is actually shown.
     */
    private boolean premiumScheduleShowed = false;

    /**
     * Shows the message of the "premium_schedule" answer when the current time of day lies inside
     * its from–to window. It is called on every press by non-admin users, so the check repeats
     * until the notice has been shown once.
     */
    private void showPremiumShedule(User user) {

        if (premiumScheduleShowed) {
            return;
        }

        Answer premiumScheduleAnswer = null;

        // The loop does not break, so if several answers share the id, the last one wins.
        for (Answer answer : user.answerRepository) {
            if (answer.id.equals("premium_schedule")) {
                premiumScheduleAnswer = answer;
            }
        }

        // A missing answer is reported and the method returns without setting the flag, so the
        // report repeats on every later press.
        if (premiumScheduleAnswer == null) {
            Exception e = new NullPointerException("premiumSchedule is null");
            Crashlytics.logException(e);
            Log.e(TAG_CLAZZ, e.getMessage(), e);
            return;
        }

        Date dateFrom = null;
        Date dateTo = null;
        SimpleDateFormat formatDate = new SimpleDateFormat("HH:mm");

        try {
            dateFrom = formatDate.parse(premiumScheduleAnswer.from);
            dateTo = formatDate.parse(premiumScheduleAnswer.to);
        } catch (ParseException e) {
            Crashlytics.logException(e);
            Log.e(TAG_CLAZZ, e.getMessage(), e);
            return;
        }

        // now is rebuilt from a cleared calendar holding only hour and minute. This puts it on the
        // same default-date baseline as the "HH:mm" values parsed above, so only time of day is
        // compared.
        Calendar cal = Calendar.getInstance();
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = cal.get(Calendar.MINUTE);

        Calendar now = Calendar.getInstance();
        now.clear();
        now.set(Calendar.HOUR_OF_DAY, currentHour);
        now.set(Calendar.MINUTE, currentMinutes);

        Calendar from = Calendar.getInstance();
        from.setTime(dateFrom);

        Calendar to = Calendar.getInstance();
        to.setTime(dateTo);

        // For a window of 09:00–18:00, from is before to, so now must be strictly between them:
        // 12:30 shows the notice and 09:00 does not. For 22:00–06:00, the window wraps past
        // midnight: 23:15 or 05:00 shows it, and 07:00 does not.
        if (from.before(to) ? now.after(from) && now.before(to) : now.after(from) || now.before(to)) {
            AndroidUtils.mostrarMensaje(messagingChatView.getContext(),
                    premiumScheduleAnswer.message_content);
            premiumScheduleShowed = true;
        }
    }

    @Override
    public void sendMessage(String text, int typeClick) {
        // The trimmed text is used only by the SEND and SEND_TEMP_AUDIO branches. The voice
        // branches ignore it.
        String messageTrim = text.trim();

        if (!"admin".equals(rol)) {
            User user = messagingChatView.getUser();
            showPremiumShedule(user);
        }


        switch (stateSendMessage) {
            case STATE_SEND_MESSAGE_VOICE:
                // Recording starts on press-down. The button moves to STOP, the gallery button
                // becomes delete, the camera is hidden and the screen configuration is locked. If
                // starting fails, the error is shown as a toast and the states stay in VOICE.
                if (typeClick == TYPE_CLICK_DOWN) {
                    try {
                        voiceRecordingPlay();
                        messagingChatView.showAudioFrame(true);
                        changeStateSendMessage(STATE_SEND_MESSAGE_STOP, true);
                        changeStateGallery(STATE_MORE_OPTIONS_DELETE_AUDIO, true);
                        changeStateCamera(false);

                        messagingChatView.lockScreenConfig(true);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        messagingChatView.toastShow(e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
                break;
            case STATE_SEND_MESSAGE_STOP:
                // A long press during a recording sets audioRecordingLocked. The release that ends
                // that long press then leaves the recording running instead of stopping it, and
                // the vibration confirms the lock.
                if (typeClick == TYPE_CLICK_LONG) {
                    if (getMediaRecorder().isRecording()) {
                        audioRecordingLocked = true;
                        messagingChatView.vibrate();
                    }

                } else if (typeClick == TYPE_CLICK_UP) {
                    // The first release after a lock only clears the flag. The next release in
                    // STOP, after a new press of the button, stops and sends.
                    if (audioRecordingLocked) {
                        audioRecordingLocked = false;
                        break;
                    }

                    try {
                        // Recordings must last longer than 2000 ms. For example, 1500 ms is
                        // stopped, not sent and answered with a press_more_time toast, while 2500
                        // ms is stopped and sent as an audio message with its file path.
                        if (getMediaRecorder().getTimeRecording() > TimeUnit.SECONDS.toMillis(2)) {
                            voiceRecordingStop();

                            String path = getMediaRecorder().getPath();
                            Uri uri = Uri.fromFile(new File(path));
                            String mimeType = FileUtil.getMimeType(messagingChatView.getContext(), uri);
                            String messageText = "";

                            // Only an admin with the question option checked sends a non-empty
                            // text: a marker string that starts with a NUL character. Everyone
                            // else sends an empty text.
                            if ("admin".equals(rol) && messagingChatView.isRecordingQuestionChecked()) {
                                messageText = "\0" + "_question_";
                            }

                            sendMessage(new Message(messageText, "", mimeType, "audio", ServerValue.TIMESTAMP, currentUserId, username, false, rol), path);
                        } else {
                            voiceRecordingStop();
                            messagingChatView.toastShow(R.string.press_more_time, Toast.LENGTH_SHORT, true);
                        }

                        // Both branches restore the idle composer. An exception thrown above skips
                        // these resets, leaving the STOP state and the audio frame in place.
                        messagingChatView.showAudioFrame(false);
                        changeStateSendMessage(STATE_SEND_MESSAGE_VOICE, true);
                        changeStateGallery(STATE_MORE_OPTIONS_GALLERY, true);

                        changeStateCamera(true);

                        messagingChatView.lockScreenConfig(false);
                    } catch (MediaRecorderException mex) {
                        Crashlytics.logException(mex);
                        messagingChatView.toastShow(mex.getMessage(), Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        Log.e(TAG_CLAZZ, "Stop recording", e);
                    }
                }
                break;
            case STATE_SEND_MESSAGE_SEND_TEMP_AUDIO: {
                // Sends the recording kept from an earlier session, with the typed text as its
                // message text. It then forgets the path in memory and in the per-issue
                // preferences and returns the composer to idle.
                Uri uri = Uri.fromFile(new File(tempAudioFileName));
                String mimeType = FileUtil.getMimeType(messagingChatView.getContext(), uri);
                sendMessage(new Message(messageTrim, "", mimeType, "audio", ServerValue.TIMESTAMP, currentUserId, username, false, rol), tempAudioFileName);
                tempAudioFileName = null;
                messagingChatView.hideTempAudio();
                try {
                    SPreferenceUtil.getInstance().removeAudioTempRecoding(issueId);
                } catch (SPreferenceUtil.SPreferenceUtilException spex) {
                    Log.e(TAG_CLAZZ, spex.getMessage(), spex);
                }
                messagingChatView.showAudioFrame(false);
                changeStateSendMessage(STATE_SEND_MESSAGE_VOICE, true);
                changeStateGallery(STATE_MORE_OPTIONS_GALLERY, true);

                changeStateCamera(true);

                messagingChatView.lockScreenConfig(false);
                break;
            }
            case STATE_SEND_MESSAGE_SEND:
                // Text messages carry no file path. The input is cleared at once, without waiting
                // for the server.
                sendMessage(new Message(messageTrim, "text", ServerValue.TIMESTAMP, currentUserId, username, false, rol), null);

                messagingChatView.clearTextMessage();

                break;
        }
    }

    /**
     * url becomes the message text, and internalUrl is the local file used for the MIME type and
     * as the upload path. The composer is reset with false as the icon flag, unlike the voice
     * paths.
     */
    public void sendImage(String url, String internalUrl) {
        Uri uri = Uri.fromFile(new File(internalUrl));
        String mimeType = FileUtil.getMimeType(messagingChatView.getContext(), uri);
        sendMessage(new Message(url, "", mimeType, "image", ServerValue.TIMESTAMP, currentUserId, username, false, rol), internalUrl);

        messagingChatView.resetContainerHeight();
        messagingChatView.clearTextMessage();
        changeStateSendMessage(STATE_SEND_MESSAGE_VOICE, false);
        changeStateGallery(STATE_MORE_OPTIONS_GALLERY, false);
        changeStateCamera(true);

        messagingChatView.lockScreenConfig(false);
    }

    /**
     * The MIME type is resolved from the content Uri itself, and its string form is passed on as
     * the upload path.
     */
    public void sendFile(String url, Uri uri) {
        String mimeType = FileUtil.getMimeType(messagingChatView.getContext(), uri);
        sendMessage(new Message(url, "", mimeType, "file", ServerValue.TIMESTAMP, currentUserId, username, false, rol), uri.toString());

        messagingChatView.resetContainerHeight();
        messagingChatView.clearTextMessage();
        changeStateSendMessage(STATE_SEND_MESSAGE_VOICE, false);
        changeStateGallery(STATE_MORE_OPTIONS_GALLERY, false);

        changeStateCamera(true);

        messagingChatView.lockScreenConfig(false);
    }

    @Override
    public void sendMessageLesson(String url) {
        // Lesson messages have type "lesson" and no file, so the routing below sends them
        // directly, like text.
        sendMessage(new Message(url, "lesson", ServerValue.TIMESTAMP, currentUserId, username, false, rol), null);
    }

    /**
     * Routes every outgoing message. With no issue yet, createNewRoom runs and comes back here
     * after the issue exists. Types other than "text" and "lesson" go through the offline-preview
     * upload with their path. Text and lesson go straight to the server.
     */
    private void sendMessage(Message message, String path) {

        if (StringUtil.empty(issueId)) {

            createNewRoom(message, path);
        } else if (!message.getType().equals("text") && !message.getType().equals("lesson")) {
            messageNetworking.sendMessagePreviewOffline(context.getApplicationContext(), issueId, currentUserId, destinationUserid, message, path);
        } else {
            messageNetworking.sendMessage(null, issueId, currentUserId, destinationUserid, message);
        }
    }

    /**
     * Guards issue creation. A send made while creation is running is dropped, not queued, so only
     * the message that started creation is delivered.
     */
    private boolean creatingNewRoom = false;

    /**
     * Creates the issue for this chat and then sends messageI. Each failure path hides the
     * progress view, shows an error and clears creatingNewRoom so a later send can try again.
     */
    private void createNewRoom(Message messageI, String pathFile) {
        if (!StringUtil.empty(issueId)) {
            return;
        }

        if (creatingNewRoom) {
            return;
        }

        creatingNewRoom = true;

        // If the config refuses to open an issue, the flag is reset and the message is not sent.
        if (SOSChat.getConfig().canOpenIssue(messagingChatView.getActivity())) {
            messagingChatView.showCreatingRoom(true);

            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser == null) {
                Crashlytics.logException(new RuntimeException("Sin información del usuario Firebase"));
                messagingChatView.toastShow(R.string.an_error_occurred, Toast.LENGTH_SHORT);
                messagingChatView.showCreatingRoom(false);
                creatingNewRoom = false;
                return;
            }

            ChannelMVP channel = null;
            // Looks up the configured client channel whose id equals supportChannel, as set
            // through setChannel. With duplicate ids, the last match is used.
            for (ChannelMVP c : SOSChat.getConfig().getClientChannels()) {
                if (c.firebaseId.equals(supportChannel)) {
                    channel = c;
                }
            }

            if (channel == null) {
                Exception ex = new RuntimeException("No se pudo encontrar channel: " + supportChannel);
                Crashlytics.logException(ex);
                Log.e(TAG_CLAZZ, ex.getMessage(), ex);

                messagingChatView.toastShow(R.string.an_error_occurred, Toast.LENGTH_SHORT);
                messagingChatView.showCreatingRoom(false);
                creatingNewRoom = false;
                return;
            }

            final Context finalCtx = messagingChatView.getContext();

            // The task listener is attached before execute is called. The message text is the
            // task's only argument.
            registerNewIssueTask = SOSChat.getConfig().createNewIssue(finalCtx, channel, currentUser);

            registerNewIssueTask.setListener(new SOSTaskListener<Resultado<String>>() {
                @Override
                public void onPostExecute(Resultado<String> res) {
                    // On success the new id is stored, messages and the issue listener start as
                    // for a new room, and the message is sent again. With issueId now set, the
                    // send takes the networking path. creatingNewRoom stays true, but the early
                    // return on a non-empty issueId already blocks any further creation.
                    if (res.getExito()) {
                        String idIssue = res.respuesta;
                        issueId = idIssue;

                        loadDataMessages(true);
                        sendMessage(messageI, pathFile);
                        messagingChatView.showCreatingRoom(false);
                    } else {
                        AndroidUtils.mostrarMensaje(finalCtx, res.titleError, res.msgError);
                        messagingChatView.showCreatingRoom(false);
                        creatingNewRoom = false;
                    }
                }

                @Override
                public void onPreExecute() {
                }
            });
            registerNewIssueTask.execute(messageI.getMessage());
        } else {
            creatingNewRoom = false;
        }
    }

    public void galleryClick() {
        // Dispatches on stateMoreOptions, which changeStateGallery keeps in step with the button
        // icon.
        switch (stateMoreOptions) {
            case STATE_MORE_OPTIONS_GALLERY:
                messagingChatView.showSendDialog();
                break;
            case STATE_MORE_OPTIONS_DELETE_AUDIO:
                deleteAudio();
                break;
        }
    }

    /**
     * Discards the current or saved recording. A recorder error is only logged, and cleanup
     * continues: the temp path and its per-issue preference are cleared (the preference only when
     * an issue id exists), and the composer returns to idle.
     */
    private void deleteAudio() {
        try {
            getMediaRecorder().stopAndDeleteRecording();
        } catch (MediaRecorderException mex) {
            Log.e(TAG_CLAZZ, "deleteAudio", mex);
        }
        tempAudioFileName = null;
        if (!CoreUtils.empty(issueId)) {
            try {
                SPreferenceUtil.getInstance().removeAudioTempRecoding(issueId);
            } catch (SPreferenceUtil.SPreferenceUtilException spex) {
                Crashlytics.logException(spex);
                Log.e(TAG_CLAZZ, "deleteAudio", spex);
            }
        }
        messagingChatView.stopRecordingTime();
        messagingChatView.showAudioFrame(false);
        messagingChatView.hideTempAudio();
        changeStateSendMessage(STATE_SEND_MESSAGE_VOICE, true);
        changeStateGallery(STATE_MORE_OPTIONS_GALLERY, true);

        changeStateCamera(true);
        messagingChatView.lockScreenConfig(false);
    }

    private void changeStateCamera(boolean show) {
        messagingChatView.setCameraVisible(show);
    }

    /**
     * Returns the shared recorder instance. refreshView asks the same instance whether a recording
     * is running, so the recording UI can be restored on a new presenter.
     */
    private IMediaRecorder getMediaRecorder() {
        return MediaRecorderUtil.getInstance();
    }

    /**
     * Returns null instead of a duration when there is no recorder or it is idle, so callers can
     * tell "not recording" from a zero time.
     */
    public Integer getTimeRecording() {
        IMediaRecorder recorder = getMediaRecorder();
        if (recorder != null && recorder.isRecording()) {
            return recorder.getTimeRecording();
        }
        return null;
    }

    /**
     * Clears any leftover lock from a previous recording and releases all players in
     * SingleMediaPlayerUtil. It then starts the view timer and the recorder, in that order.
     */
    private void voiceRecordingPlay() throws Exception {
        audioRecordingLocked = false;
        SingleMediaPlayerUtil.getInstance().releaseAll();
        messagingChatView.startRecordingTime();
        getMediaRecorder().startRecording();
    }

    /**
     * @param forOtherPath si es true, se detiene la grabación activa
     * @return retorna el path del fichero que se está grabando de voz. Sino hay nada retorna null
     */
    public String getActiveVoiceRecordingPath(boolean forOtherPath) {
        // The path is read before stopping, so it is returned even when the stop below fails.
        IMediaRecorder recorder = getMediaRecorder();
        String pathRecording = null;

        // Si está activa la grabación
        if (recorder.isRecording()) {
            // Obtenemos la ruta de la grabación actual
            pathRecording = recorder.getPath();

            // With forOtherPath true, the recording is stopped with vibration feedback. A stop
            // failure is only logged.
            if (forOtherPath) {
                messagingChatView.vibrate();
                try {
                    recorder.stopRecording();
                } catch (MediaRecorderException ex) {
                    Log.e(TAG_CLAZZ, ex.getMessage(), ex);
                }
            }
        }
        return pathRecording;
    }


    /**
     * Set by a long press in STOP, cleared when a recording starts, and consumed by the next
     * release.
     */
    boolean audioRecordingLocked = false;

    /**
     * Vibrates first, then stops the recorder, then stops the view timer. An exception from
     * stopRecording propagates to the caller.
     */
    private void voiceRecordingStop() throws Exception {
        messagingChatView.vibrate();
        getMediaRecorder().stopRecording();
        messagingChatView.stopRecordingTime();
    }

    @Override
    public void cameraClick() {
        // The image file is named from the current time in milliseconds, inside the configured
        // cache directory. It is only named here, and the view's camera request decides what is
        // written to it.
        final String pathCache = SOSChat.getConfig().getCacheDirectory();
        final String pathName = StringUtil.timestampToString(System.currentTimeMillis());
        final File imageFile = new File (pathCache, pathName);
        messagingChatView.requestCamera(imageFile);
    }

    /**
     * Without camera and microphone permission, this only asks for it, and the user must click
     * again. With permission, it writes INVITED_FROM_ADMIN for this issue and the destination
     * user. An accepted date is also moved to COMPLETED, making the call the follow-up step of
     * that appointment.
     */
    public void videoCallClick() {
        if (!messagingChatView.checkPermissionForCameraAndMicrophone()) {
            messagingChatView.requestPermissionForCameraAndMicrophone();
        } else {
            IssueNetworking.setVideoCallState(issueId, destinationUserid, VideoCallState.INVITED_FROM_ADMIN.name());

            // videocall como tercera acción de proposeDateOptions
            if (proposeDateOptions != null && Issue.ProposeDateOptions.State.ACCEPTED.name().equalsIgnoreCase(proposeDateOptions.state)) {
                proposeDateOptions.state = Issue.ProposeDateOptions.State.COMPLETED.name();
                IssueNetworking.setProposeDateOptions(issueId, destinationUserid, proposeDateOptions);
            }
        }
    }

    private void startVideoCall(String token) {
        // The view's video component is driven through onCreate, then onResume, then connect,
        // using the issue id as the room name. Only then is the video area made visible.
        messagingChatView.twilioView.onCreate();
        messagingChatView.twilioView.onResume();
        messagingChatView.twilioView.connectToRoom(token, issueId);
        messagingChatView.setVideocallVisible(true);
    }

    /**
     * Set by refreshProposeDateOptions and refreshVideoCall, and read by the click methods.
     * CALENDAR makes a panel click open the date dialog, and VIDEOCALL enables button 1.
     */
    public enum TopPanelMode {
        MESSAGE, CALENDAR, VIDEOCALL
    }

    private TopPanelMode topPanelMode;

    public void topPanelClick() {
        if (topPanelMode == TopPanelMode.CALENDAR) {
            messagingChatView.showDateChoiceDialog();
        }
    }

    /**
     * Button 1 acts only in VIDEOCALL mode. An admin (role compared ignoring case) sends the
     * invitation, and a client writes ACCEPTED_FROM_CLIENT under their own user id. Button 2 marks
     * the proposal FINISHED in any mode and needs proposeDateOptions to have been loaded.
     */
    public void topPanelButtonClick(int buttonNumber) {
        if (buttonNumber == 1) {
            if (topPanelMode == TopPanelMode.VIDEOCALL) {
                if (!messagingChatView.checkPermissionForCameraAndMicrophone()) {
                    messagingChatView.requestPermissionForCameraAndMicrophone();
                } else if (rol.equalsIgnoreCase("admin")) {
                    videoCallClick();
                } else {
                    IssueNetworking.setVideoCallState(issueId, currentUserId, VideoCallState.ACCEPTED_FROM_CLIENT.name());
                }
            }
        } else if (buttonNumber == 2) {
            proposeDateOptions.state = Issue.ProposeDateOptions.State.FINISHED.name();
            IssueNetworking.setProposeDateOptions(issueId, destinationUserid, proposeDateOptions);

        }
    }

    /**
     * Looks up the icon, asks the view to change it with the cicle flag passed through, then
     * stores the new state. An unmapped code yields drawable 0.
     */
    private void changeStateGallery(int stateChange, boolean cicle) {
        int drawable = STATE_MORE_OPTIONS_ICONS.get(stateChange);
        messagingChatView.changeIconInFabInMoreOptions(drawable, cicle);
        stateMoreOptions = stateChange;
    }

    private void changeStateSendMessage(int stateChange, boolean cicle) {
        int drawable = STATE_SEND_MESSAGE_ICONS.get(stateChange);
        messagingChatView.changeIconInFabInSendMessage(drawable, cicle);
        stateSendMessage = stateChange;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void messagesInit(List<MessageMVP> messages) {
        Log.e(TAG_CLAZZ, "messagesInit");
        messagingChatView.onClearAdapter();

        messagingChatView.addMessagesInRecycler(messages);

        if (isRefreshing) {
            if (messages.size() != lastItemCount) {
                messagingChatView.scrollRecyclerPosition(QUERY_NUMBER_MAX);
            } else {
                messagingChatView.scrollRecyclerPosition(0);
            }

            messagingChatView.swipeOff();

            isRefreshing = false;

        } else {
            messagingChatView.scrollRecyclerToEnd();
        }

        // The wizard requires an empty list, an unlocked room and the tap-target flag.
        if (messages.isEmpty() && !locked && showConoceteTapTarget) {
            messagingChatView.showConoceteWizard();
        }

        messageNetworking.listenMessagesByIssue();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void messagesManagement(MessageNetworkingListener event) {
        MessageNetworkingListener.EventType eventType = event.getEventListener();

        if (StringUtil.empty(issueId) || !issueId.equals(event.getKeyIssue())) {
            final String msg = "Recibido mensaje de otra sala."
                    + " eventType: " + eventType.name()
                    + ", currentKeyIssue: " + issueId
                    + ", messageKeyIssue: " + event.getKeyIssue();
            Exception ex = new RuntimeException(msg);
            Crashlytics.logException(ex);
            return;
        }

        Message message = event.getMessage();
        MessageMVP messageMVP = MessageMVP.fromModel(context, event.getKeyMessage(), issueId, message);

        switch (event.getEventListener()) {
            case ON_CHILD_ADDED:
                messagingChatView.addMessageInRecycler(messageMVP);

                // A new message gets a received receipt when its received timestamp is null or 0
                // and its role differs from ours. For example, a client receiving an admin message
                // with timestamp 0 marks it received, while any message with our own role is
                // skipped. The check compares roles, not user ids.
                if (((message.getReceivedTimestamp() == null) || (Long.parseLong(message.getReceivedTimestamp().toString()) == 0)) && !rol.equals(message.getRol())) {
                    messageNetworking.setMessageReceived(issueId, event.getKeyMessage(), destinationUserid, false);
                }

                break;

            case ON_CHILD_CHANGED:
                messagingChatView.updateMessageInRecycler(messageMVP);
                break;

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void messagesManagement(MessageRemovedNetworkingListener eventRemoved) {
        // Removal needs only the key. A failure is reported and swallowed, so one bad event does
        // not break later deliveries.
        try {
            MessageMVP messageMVP = MessageMVP.forRemove(eventRemoved.getKeyMessage());
            messagingChatView.removeMessageInRecycler(messageMVP);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void messagesProgress(MessageUploadingListener eventProgress) {
        // Unlike messagesManagement, this does not check the event's issue. The row is rebuilt
        // from the uploading message with its progress attached.
        Message message = eventProgress.getMessage();
        MessageMVP messageMVP = MessageMVP.fromModel(context, eventProgress.getKey(), issueId, message);
        messageMVP.setProgress(eventProgress.getProgress());
        messagingChatView.updateMessageInRecycler(messageMVP);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void isOnline(PersonalNetworking.IsOnlineEvent event) {
        // Online status reaches the title only when the fragment is hosted by MessageChatActivity.
        // Other hosts ignore these events.
        FragmentActivity act = messagingChatView.getActivity();
        if (act instanceof MessageChatActivity) {
            ((MessageChatActivity) act).setIsOnline(event.isOnline);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void lastOnlineTimestamp(PersonalNetworking.LastTimestampEvent event) {
        FragmentActivity act = messagingChatView.getActivity();
        if (act instanceof MessageChatActivity) {
            ((MessageChatActivity) act).setLastOnlineTimestamp(event.lastOnlineTimestamp);
        }
    }

    @Override
    public void setKeyIssue(String issueId) {
        this.issueId = issueId;
    }

    public String getKeyIssue() {
        return issueId;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }
    public Issue getIssue() {
        return issue;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setDestinationUserid(String destinationUserid) {
        this.destinationUserid = destinationUserid;
    }

    public String getDestinationUserId() {
        return destinationUserid;
    }

    public void setNameRoom(String nameRoom) {
        this.nameRoom = nameRoom;
    }

    @Override
    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public String getCurrentUserId() {
        return this.currentUserId;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The Long argument is unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return this.roomId;
    }

    /**
     * The send, reply and data-loading paths test "admin" case-sensitively, while the top-panel
     * and video-call code uses equalsIgnoreCase. A value such as "Admin" therefore counts as admin
     * only in the latter.
     */
    public void setRol(String rol) {
        this.rol = rol;
    }

    /**
     * Derived from the issue status by the issue listener. refreshView uses it to disable the
     * composer and hide the top panel.
     */
    private boolean locked;

    public void setLock(boolean lock) {
        locked = lock;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setShowConoceteTapTarget(boolean showTapTarget) {
        this.showConoceteTapTarget = showTapTarget;
    }

    public String getRol() {
        return rol;
    }

    public void setChannel(String channelFBId) {
        this.supportChannel = channelFBId;
    }

    /**
     * Path of a stopped recording kept for later sending. While non-empty, refreshView shows the
     * temp-audio preview and puts the send button in SEND_TEMP_AUDIO. It is filled from
     * preferences by loadTempAudioFromPreferences or directly by setTempAudio.
     */
    private String tempAudioFileName;

    public String getTempAudioFileName() {
        return tempAudioFileName;
    }

    public int getStateSendMessage() {
        return stateSendMessage;
    }

    public Issue.ProposeDateOptions getProposeDateOptions() {
        return proposeDateOptions;
    }

    public void refreshView() {
        // Redraws from the current fields. A locked room shows the lock icon and hides the top
        // panel, and nothing else is evaluated. Otherwise a saved temp recording takes precedence
        // over a live one: only with no temp path is the recorder checked, so its recording UI is
        // restored. Any exception is logged and swallowed.
        try {
            messagingChatView.lock(locked);
            if (locked) {
                changeStateSendMessage(STATE_SEND_MESSAGE_LOCKED, false);
                messagingChatView.hideTopPanel();
            } else {
                if (StringUtil.empty(tempAudioFileName)) {
                    if (MediaRecorderUtil.getInstance().isRecording()) {
                        changeStateSendMessage(STATE_SEND_MESSAGE_STOP, false);
                        changeStateGallery(STATE_MORE_OPTIONS_DELETE_AUDIO, false);
                        changeStateCamera(false);
                        //showAudioFrame ,esta es la que pinta el layout para chatear en modo audio
                        messagingChatView.showAudioFrame(true);
                    }
                    messagingChatView.hideTempAudio();
                } else {
                    changeStateSendMessage(STATE_SEND_MESSAGE_SEND_TEMP_AUDIO, false);
                    changeStateGallery(STATE_MORE_OPTIONS_DELETE_AUDIO, false);

                    messagingChatView.showTempAudio();
                }

                // For example, "CONNECTED" or an unknown string uses the video-call panel, while
                // null, empty or "FINISHED" falls back to the date-proposal panel.
                if (!StringUtil.empty(videoCallState) && !VideoCallState.FINISHED.name().equalsIgnoreCase(videoCallState)) {
                    refreshVideoCall();
                } else {
                    refreshProposeDateOptions();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG_CLAZZ, "refreshView", ex);
        }
    }

    public void refreshProposeDateOptions() {
        // Maps the proposal state and role to the panel text, buttons and mode. For an admin,
        // PENDING is a plain waiting message; for a client it is a calendar prompt. ACCEPTED and
        // COMPLETED show the accepted date, and only an admin gets call buttons (COMPLETED adds a
        // second button). FINISHED or no proposal hides the panel. Any other state is shown as raw
        // text.
        boolean isAdmin = rol.equalsIgnoreCase("admin");
        if (proposeDateOptions != null) {
            if (Issue.ProposeDateOptions.State.PENDING.name().equalsIgnoreCase(proposeDateOptions.state)) {
                if (isAdmin) {
                    topPanelMode = TopPanelMode.MESSAGE;
                    messagingChatView.showTopPanel("Esperando confirmación del cliente",
                            R.drawable.ic_calendar_black_24dp);
                } else {
                    topPanelMode = TopPanelMode.CALENDAR;
                    messagingChatView.showTopPanel("Elige tu cita ahora",
                            R.drawable.ic_calendar_black_24dp);
                }
            } else if (Issue.ProposeDateOptions.State.ACCEPTED.name().equalsIgnoreCase(proposeDateOptions.state)){
                //Si ya ha aceptado cita
                String result;
                if (isAdmin) {
                    result = "Cita aceptada: " + proposeDateOptions.acceptedDate.toString();
                    topPanelMode = TopPanelMode.VIDEOCALL;
                    messagingChatView.showTopPanel(result, R.drawable.ic_calendar_black_24dp, "Iniciar Videollamada");
                } else {
                    topPanelMode = TopPanelMode.MESSAGE;
                    result = "Cita aceptada: " + proposeDateOptions.acceptedDate.toString();
                    messagingChatView.showTopPanel(result, R.drawable.ic_calendar_black_24dp);
                }
            } else if (Issue.ProposeDateOptions.State.COMPLETED.name().equalsIgnoreCase(proposeDateOptions.state)) {

                String result;
                if (isAdmin) {
                    result = "Cita completada: " + proposeDateOptions.acceptedDate.toString();
                    topPanelMode = TopPanelMode.VIDEOCALL;
                    messagingChatView.showTopPanel(result, R.drawable.ic_calendar_black_24dp, "Iniciar Videollamada", "Finalizar");
                } else {
                    topPanelMode = TopPanelMode.MESSAGE;
                    result = "Cita completada: " + proposeDateOptions.acceptedDate.toString();

                    messagingChatView.showTopPanel(result, R.drawable.ic_calendar_black_24dp);
                }
            } else if (Issue.ProposeDateOptions.State.FINISHED.name().equalsIgnoreCase(proposeDateOptions.state)) {
                messagingChatView.hideTopPanel();
            } else {
                topPanelMode = TopPanelMode.MESSAGE;
                messagingChatView.showTopPanel("Estado cita: " + proposeDateOptions.state,
                        R.drawable.ic_calendar_black_24dp);
            }
        } else {
            messagingChatView.hideTopPanel();
        }
    }

    /**
     * These names are written to the issue as strings and read back with valueOf, so renaming a
     * constant changes the stored protocol.
     */
    public enum VideoCallState {
        INVITED_FROM_ADMIN,
        ACCEPTED_FROM_CLIENT,
        ACCEPTED_FROM_ADMIN,
        CONNECTED,
        FINISHED,
        CANCELED}

    public void refreshVideoCall() {
        // Drives the video-call handshake from the stored state. The client accepts an invitation,
        // the admin answers by writing ACCEPTED_FROM_ADMIN and requesting tokens, and the token
        // callback writes CONNECTED with the client's token and starts the admin's call. The
        // client starts its call when it sees CONNECTED.
        boolean isAdmin = rol.equalsIgnoreCase("admin");

        VideoCallState videoCallStateType;
        try {
            // valueOf throws on null or an unknown name. Both become null here, which falls into
            // the hide-panel branches.
            videoCallStateType = VideoCallState.valueOf(videoCallState);
        } catch (Exception ex) {
            videoCallStateType = null;
        }

        if (isAdmin) {
            if (VideoCallState.INVITED_FROM_ADMIN == videoCallStateType) {
                topPanelMode = TopPanelMode.MESSAGE;
                messagingChatView.showTopPanel("Invitación enviada...", R.drawable.ic_video_call_black_24dp);
            } else if (VideoCallState.ACCEPTED_FROM_CLIENT == videoCallStateType) {
                topPanelMode = TopPanelMode.VIDEOCALL;
                messagingChatView.showTopPanel("Conectando...", R.drawable.ic_video_call_black_24dp);
                // ACCEPTED_FROM_ADMIN is written before the token is requested. The next issue
                // update for the admin then falls to the hide-panel branch, so this request is not
                // repeated for the same acceptance.
                IssueNetworking.setVideoCallState(issueId, destinationUserid, VideoCallState.ACCEPTED_FROM_ADMIN.name());

                String clientEmail = StringUtil.convertPercentageToPoint(destinationUserid);
                SOSChat.getConfig().getVideocallToken(issueId, clientEmail, new SOSChat.VideocallTokenListener() {
                    @Override
                    public void onToken(String token, String clientToken) {
                        IssueNetworking.setVideoCallState(issueId, destinationUserid, VideoCallState.CONNECTED.name(), clientToken);
                        startVideoCall(token);
                    }
                });
            } else {
                messagingChatView.hideTopPanel();
            }
        } else {
            if (VideoCallState.INVITED_FROM_ADMIN == videoCallStateType) {
                topPanelMode = TopPanelMode.VIDEOCALL;
                messagingChatView.showTopPanel("Invitación recibida, acepta ahora para comenzar la videollamada",
                        R.drawable.ic_video_call_black_24dp, "Aceptar videollamada");
            } else if (VideoCallState.ACCEPTED_FROM_CLIENT == videoCallStateType || VideoCallState.ACCEPTED_FROM_ADMIN == videoCallStateType) {
                topPanelMode = TopPanelMode.VIDEOCALL;
                messagingChatView.showTopPanel("Conectando...", R.drawable.ic_video_call_black_24dp);
            } else if (VideoCallState.CONNECTED == videoCallStateType) {
                // The client joins with the token stored in the issue, then writes FINISHED. Later
                // refreshes fall back to the date-proposal panel.
                startVideoCall(videoCallClientToken);
                IssueNetworking.setVideoCallState(issueId, destinationUserid, VideoCallState.FINISHED.name());
            } else {
                messagingChatView.hideTopPanel();
            }
        }
    }

    public void loadTempAudioFromPreferences() {
        // Loads only when nothing is held in memory and an issue id exists. It does not redraw;
        // refreshView must run afterwards for the preview to appear.
        if (StringUtil.empty(tempAudioFileName) && !StringUtil.empty(issueId)) {
            try {
                tempAudioFileName = SPreferenceUtil.getInstance().
                        getAudioTempRecoding(issueId);
            } catch (SPreferenceUtil.SPreferenceUtilException spex) {
                Log.e(TAG_CLAZZ, spex.getMessage(), spex);
            }
        }
    }

    public void setTempAudio(String path) {
        tempAudioFileName = path;
    }

    @Override
    public void refreshList(int item) {

        if (issueId == null || issueId.trim().isEmpty() ) {
            messagingChatView.swipeOff();
            isRefreshing = false;
            return;
        }

        if (!isRefreshing) {
            lastItemCount = item;
            Log.d("PRUEBA", Integer.toString(lastItemCount));
            item += QUERY_NUMBER_MAX;
            Log.d("PRUEBA", Integer.toString(item));
            isRefreshing = true;

            messageNetworking.removeListeners();
            messageNetworking.getMessagesByIssue(context, issueId, item, rol);
        }
    }

    /**
     * A new room fetches the full message list, and the resulting messagesInit event starts live
     * listening. Otherwise only live listening is started. Either way the issue listener is
     * attached through the admin or the client path, chosen by role.
     */
    public void loadDataMessages(boolean isNewRoom) {
        if (isNewRoom) {
            messageNetworking.getMessagesByIssue(context, issueId, rol);
        } else {
            messageNetworking.listenMessagesByIssue();
        }

        if ("admin".equals(rol)) {
            singleIssueNetworking.listenRoomAdmin(issueId);
        } else {
            singleIssueNetworking.listenRoomClient(currentUserId, issueId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void previewImage(PreviewImage event) {
        Bundle bundle = new Bundle();
        bundle.putString("key.url.image", event.getUrl());

        messagingChatView.goActivityPreview(bundle);
    }

    public void setRoomAvailable(boolean isAvailable) {
        // Writes the room's availability for this issue, destination user and support channel.
        IssueAdminNetworking.setRoomStatus(issueId, destinationUserid,
                supportChannel, isAvailable);
    }

    public void rateClick(int rating, String comment) {
        // Stores the rating and comment under the current user and the support channel.
        IssueNetworking.setRoomRating(issueId, currentUserId, rating, comment, supportChannel);
    }

    /**
     * Reads timeList as start/end pairs. For example, [100, 200, 300, 400, 500] gives two dates,
     * 100–200 and 300–400, and the unpaired 500 is ignored. The new PENDING options replace any
     * earlier proposal.
     */
    public void proposeDatesFromAdmin(long[] timeList) {
        List<Issue.ProposeDate> proposeDateList = new ArrayList<>(timeList.length / 2);

        Issue.ProposeDate proposeDate;
        for (int i = 0; i + 1 < timeList.length; i+=2) {
            proposeDate = new Issue.ProposeDate();
            proposeDate.startTimestamp = timeList[i];
            proposeDate.endTimestamp = timeList[i + 1];

            proposeDateList.add(proposeDate);
        }

        Issue.ProposeDateOptions proposeDateOptions = new Issue.ProposeDateOptions();
        proposeDateOptions.proposeDateList = proposeDateList;
        proposeDateOptions.state = Issue.ProposeDateOptions.State.PENDING.name();

        IssueNetworking.setProposeDateOptions(issueId, destinationUserid, proposeDateOptions);
    }

    public void proposeDateSelectedFromClient(Issue.ProposeDate proposeDate) {
        // Mutates the proposal received from the issue listener, so one must already be loaded. It
        // is written under the client's own user id.
        proposeDateOptions.acceptedDate = proposeDate;
        proposeDateOptions.state = Issue.ProposeDateOptions.State.ACCEPTED.name();

        IssueNetworking.setProposeDateOptions(issueId, currentUserId, proposeDateOptions);
    }

    /**
     * Stops an active recording and saves its path for this issue, so loadTempAudioFromPreferences
     * can later offer it as temp audio. Nothing is saved when no recording is running or no issue
     * id exists.
     */
    public void saveActiveVoiceRecording() {
        String path = getActiveVoiceRecordingPath(true);

        if (!StringUtil.empty(path) && !StringUtil.empty(issueId)) {
            try {
                SPreferenceUtil.getInstance().setAudioTempRecording(issueId, path);
            } catch (SPreferenceUtil.SPreferenceUtilException spex) {
                Log.e(TAG_CLAZZ, spex.getMessage(), spex);
            }
        }
    }

    /**
     * Called after each matching issue update has been applied and refreshView has run. The public
     * field may be null, in which case the notification is skipped.
     */
    public interface MessageChatListener {
        void onRoomUpdated();
    }

    public MessageChatListener messageChatListener;

    /**
     * Marks another party's unread message as read. An admin writes under the destination user id
     * and a client under its own id. The Validator collects the null checks, and validate throws
     * if any failed; the failure is logged and reported instead of sent.
     */
    public void setReadedIfNeeded(MessageMVP message) {
        String rol = getRol();
        if (message.getStatus() != MessageMVP.STATUS.READED && !message.isOwner(rol)) {
            Validator val = new Validator("onBindViewHolder");
            String keyIssue = val.notNull(message.getIssue(), "keyIssue");
            String keyMsg = val.notNull(message.getKey(), "keyMessage");
            String idUser;
            if ("admin".equals(rol)) {
                idUser = val.notNull(getDestinationUserId(), "presenter.getDestinationUserId");
            } else {
                idUser = val.notNull(getCurrentUserId(), "getPresenter.getCurrentUserId");
            }
            try {
                val.validate();
                MessageNetworking.getInstance().setMessageReaded(keyIssue, keyMsg,idUser);
            } catch (Exception ex) {
                Log.e(TAG_CLAZZ, "onBindViewHolder", ex);
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Always reports the back press as handled, without changing any state.
     */
    public boolean onBackPressed()
    {
        return true;
    }
}

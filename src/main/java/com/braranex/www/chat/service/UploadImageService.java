/*
 * Uploads the image attached to a locally stored chat message and, once the storage upload
 * succeeds, sends the message to the chat server. Callers build the start intent with
 * startCommand, which packs the chat key, both user emails, the message key and the parcelable
 * Message under string keys that onStartCommand reads back. onStartCommand loads the stored
 * MessageDTO by key, builds a storage path from the configured environment and user email, and
 * hands the file URI to PhotoStorage. The upload callbacks record the link and upload flag through
 * the DAO, post throttled progress events on SOSEventBus and stop the service for that start id.
 */
package com.braranex.www.chat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.ServerValue;
import com.braranex.www.chat.SOSChat;
import com.braranex.www.chat.core.FileUtil;
import com.braranex.www.chat.core.util.SOSEventBus;
import com.braranex.www.chat.core.util.StringUtil;
import com.braranex.www.chat.model.Message;
import com.braranex.www.chat.model.dao.IDao;
import com.braranex.www.chat.model.dao.MessageDao;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.networking.MessageNetworking;
import com.braranex.www.chat.networking.storage.ITaskUpload;
import com.braranex.www.chat.networking.storage.PhotoStorage;

import java.io.File;

/**
 * Servicio que realiza el upload del archivo multimedia.
 * Al completar el upload de forma exitosa, se envia el mensaje al servidor de Firebase.
 */
@Deprecated
public class UploadImageService extends Service{
    private static final String TAG_CLAZZ = UploadImageService.class.getName();
    /**
     * DAO over locally stored messages, created in onCreate, which Android runs before any
     * onStartCommand call reads it.
     */
    private IDao<MessageDTO> messageDao;

    /**
     * Builds the start intent; its extra keys must match the ones onStartCommand reads. Only the
     * destination email may be null, because onStartCommand does not require it.
     */
    public static Intent startCommand(Context context,
                                      @NonNull String keyChat,
                                      @NonNull String keyEmailCurrentUser,
                                      @Nullable String keyEmailDestinationUser,
                                      @NonNull String keyMessage,
                                      @NonNull Message message){
        Intent intent = new Intent(context, UploadImageService.class);
        intent.putExtra("key.id.issue", keyChat);
        intent.putExtra("key.current.user.email", keyEmailCurrentUser);
        intent.putExtra("key.destination.user.email", keyEmailDestinationUser);
        intent.putExtra("key.id.message", keyMessage);
        intent.putExtra("key.message", message);
        return intent;
    }

    @Override public void onCreate() {
        super.onCreate();
        messageDao = new MessageDao(getApplicationContext());
        Log.d(TAG_CLAZZ,"onCreate");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Every extra except the destination email must be present; otherwise the request is
        // logged and stopped without touching the DAO.
        if(intent != null &&
                intent.getStringExtra("key.id.issue") != null &&
                intent.getStringExtra("key.current.user.email") != null &&
                intent.getStringExtra("key.id.message") != null &&
                intent.getParcelableExtra("key.message") != null){
            try {
                final String keyIssue = intent.getStringExtra("key.id.issue");
                final String currentUserId = intent.getStringExtra("key.current.user.email");
                final String destinationUserId = intent.getStringExtra("key.destination.user.email");
                final String keyMessage = intent.getStringExtra("key.id.message");
                final Message message = intent.getParcelableExtra("key.message");
                // The stored record, not the intent, supplies the file path, the timestamp used
                // for naming and the upload state.
                final MessageDTO messageDTO = this.messageDao.findById(keyMessage);
                // An unknown key or a record already flagged as uploaded ends this start request,
                // so a message marked uploaded is not sent again.
                if(messageDTO != null && !messageDTO.isUpload()){
                    String environment = SOSChat.getConfig().getEnvironment();
                    // The storage folder comes from the configured user email after
                    // StringUtil.convertPointToPercentage, not from the email passed in the
                    // intent.
                    String currentUser = StringUtil.convertPointToPercentage(SOSChat.getConfig().getUserEmail());
                    String path = messageDTO.getNameFile();

                    Uri uri;
                    if (path.startsWith("file://")) {
                        uri = Uri.parse(path);
                    } else {
                        File file = new File(path);
                        uri = Uri.fromFile(file);
                    }
                    String nameFile = FileUtil.getFileNameFromUri(uri, messageDTO.getTimestamp());
                    // The storage path is /environment/user/nameFile; for example environment
                    // "dev", user segment "u" and name "a.jpg" give "/dev/u/a.jpg".
                    String urlPath = "/".concat(environment).concat("/").concat(currentUser).concat("/").concat(nameFile);
                    PhotoStorage photoStorage = new PhotoStorage(uri);
                    photoStorage.upload(urlPath, new ITaskUpload() {
                        // Throttling state shared by every onProgress call of this one upload;
                        // both stay null until the first event is posted.
                        private Integer lastProgress = null;
                        private Long lastProgressTimestamp = null;

                        // The link and upload flag are saved before sending, so a later start for
                        // this key stops at the isUpload check. ServerValue.TIMESTAMP has Firebase
                        // fill in its server time when the message is written.
                        @Override public void onSuccess(String url) {
                            messageDTO.setLink(url);
                            messageDTO.setUpload(true);
                            messageDao.update(messageDTO);
                            message.setTimestamp(ServerValue.TIMESTAMP);
                            message.setLink(url);
                            MessageNetworking.getInstance().sendMessage(keyMessage, keyIssue, currentUserId, destinationUserId, message);
                            Log.d(TAG_CLAZZ, "onSuccess "+keyMessage);
                            stopSelf(startId);
                        }

                        @Override public void onProgress(int progress) {
                            Log.e(TAG_CLAZZ, "onProgress: "+progress);
                            // An event is posted on the first call, or when progress moved by 5 or
                            // more points, or when 1000 ms or more passed since the last post.
                            // After posting 10 at time t, a call with 13 at t+400 ms is dropped,
                            // while 15 at t+400 ms or 13 at t+1000 ms is posted.
                            if (lastProgress == null || lastProgressTimestamp == null ||
                                    Math.abs(progress - lastProgress) >= 5 ||
                                    (System.currentTimeMillis() - lastProgressTimestamp) >= 1000) {

                                SOSEventBus
                                        .getInstance()
                                        .post(new MessageUploadingListener(keyMessage,message, progress));
                                lastProgress = progress;
                                lastProgressTimestamp = System.currentTimeMillis();
                            }
                        }

                        // Clearing the upload flag leaves the record pending, so a later start
                        // intent for the same message passes the isUpload check and tries again.
                        @Override public void onFailure(Exception e) {
                            messageDTO.setUpload(false);
                            messageDao.update(messageDTO);
                            Log.d(TAG_CLAZZ, "onFailure");
                            stopSelf(startId);
                        }
                    });
                } else {
                    stopSelf(startId);
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.d(TAG_CLAZZ, String.valueOf(e.getMessage()));
                stopSelf(startId);
            }
        }else {
            Log.d(TAG_CLAZZ, "Intent is null.");
            stopSelf(startId);
        }
        // START_STICKY asks Android to recreate the service after it is killed; such a restart can
        // deliver a null intent, which the first check sends to stopSelf.
        return START_STICKY;
    }

    @Nullable
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Log.d(TAG_CLAZZ, "onDestroy");
    }
}

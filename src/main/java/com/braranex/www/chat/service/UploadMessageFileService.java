/*
 * Uploads a file attached to a stored chat message and, on success, sends the message's new URL to
 * the chat server through MessageNetworking.sendUpdateUrl. startCommand packs the chat key, user
 * emails, message key and Message into an intent, and onStartCommand reads them back, loads the
 * MessageDTO and skips unknown or already uploaded records. Paths containing "://" are first
 * copied through the content resolver into the configured cache directory, and the record is
 * updated to point at that copy before the upload starts. FileStorage then uploads the local file,
 * and its callbacks update the record, post every progress value on SOSEventBus and stop the
 * service for that start id.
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
import com.braranex.www.chat.networking.storage.FileStorage;
import com.braranex.www.chat.networking.storage.ITaskUpload;

import java.io.File;
import java.io.InputStream;

public class UploadMessageFileService extends Service{

    private static final String TAG_CLAZZ = UploadMessageFileService.class.getName();
    /**
     * DAO over locally stored messages, created in onCreate before any onStartCommand call uses
     * it.
     */
    private IDao<MessageDTO> messageDao;

    /**
     * Builds the start intent; the extra keys must match those read in onStartCommand, and only
     * the destination email may be null.
     */
    public static Intent startCommand(Context context,
                                      @NonNull String keyChat,
                                      @NonNull String keyEmailCurrentUser,
                                      @Nullable String keyEmailDestinationUser,
                                      @NonNull String keyMessage,
                                      @NonNull Message message){
        Intent intent = new Intent(context, UploadMessageFileService.class);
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
        Log.d(TAG_CLAZZ,"onCreate "+toString());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Every extra except the destination email must be present; otherwise the request is
        // logged and stopped.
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

                // An admin message without a destination is only logged; the upload still goes
                // ahead.
                if ("admin".equals(message.getRol()) && StringUtil.empty(destinationUserId))
                    Log.e(TAG_CLAZZ, "Message enviado por admin sin destinationUserId");

                final MessageDTO messageDTO = this.messageDao.findById(keyMessage);
                // An unknown key or a record already flagged as uploaded ends the request here
                // without uploading.
                if(messageDTO != null && !messageDTO.isUpload()){

                    String environment = SOSChat.getConfig().getEnvironment();
                    String currentUser = StringUtil.convertPointToPercentage(SOSChat.getConfig().getUserEmail());
                    String path = messageDTO.getNameFile();

                    // Starts as the stored path taken as a plain file; replaced by the cached copy
                    // when the path is a URI.
                    File file = new File(path);
                    // Content URIs are first copied into the cache directory
                    if (path.contains("://")) {
                        Uri uri = Uri.parse(path);
                        String nameFile = FileUtil.getFileNameFromUri(uri, messageDTO.getTimestamp());
                        // openInputStream throws when the URI cannot be opened, which reaches the
                        // outer catch and stops this start id.
                        InputStream is = getContentResolver().openInputStream(uri);
                        String cacheDir = SOSChat.getConfig().getCacheDirectory();
                        // The copy is named from the URI and the record's timestamp, and that name
                        // later becomes the last segment of the storage path.
                        file = FileUtil.saveToFile(is, new File(cacheDir, nameFile));
                        if (file != null && file.exists()) {
                            // Saving the cache path means a later retry finds a plain path without
                            // "://" and uploads the local copy without reading the content
                            // resolver again.
                            messageDTO.setNameFile(file.getAbsolutePath());
                            messageDao.update(messageDTO);
                        }
                    }

                    // Reached for both plain paths and cached copies; a missing file or a failed
                    // copy goes to the else branch.
                    if (file != null && file.exists()) {
                        String nameFile = file.getName();
                        // The storage path is /environment/user/fileName; for example environment
                        // "prod", user segment "u" and file "doc.pdf" give "/prod/u/doc.pdf".
                        String urlPath = "/".concat(environment).concat("/").concat(currentUser).concat("/").concat(nameFile);
                        FileStorage storage = new FileStorage();
                        Uri uri = Uri.fromFile(file);
                        storage.upload(uri, urlPath, new ITaskUpload() {

                            @Override
                            public void onSuccess(String fileUrl) {
                                // The link and upload flag are stored before sending, so a later
                                // start for this key stops at the isUpload check;
                                // ServerValue.TIMESTAMP has Firebase fill in its server time on
                                // write.
                                messageDTO.setLink(fileUrl);
                                messageDTO.setUpload(true);
                                messageDao.update(messageDTO);
                                message.setTimestamp(ServerValue.TIMESTAMP);
                                message.setLink(fileUrl);
                                MessageNetworking.getInstance()
                                                 .sendUpdateUrl(keyIssue, currentUserId, destinationUserId, keyMessage, message);
                                Log.d(TAG_CLAZZ, "onSuccess " + keyMessage);
                                stopSelf(startId);
                            }

                            @Override
                            public void onProgress(int progress) {
                                Log.d(TAG_CLAZZ, "onProgress: " + progress);

                                // Every progress value is posted, with no throttling, so listeners
                                // may receive many events per upload.
                                SOSEventBus
                                        .getInstance()
                                        .post(new MessageUploadingListener(keyMessage, message, progress));
                            }

                            @Override
                            public void onFailure(Exception e) {
                                Log.d(TAG_CLAZZ, "upload.onFailure", e);
                                // Clearing the upload flag keeps the record pending so a later
                                // start intent retries it.
                                messageDTO.setUpload(false);
                                messageDao.update(messageDTO);
                                stopSelf(startId);
                            }
                        });
                    } else {
                        // No local file to send: the record stays pending, so a later start can
                        // try again.
                        messageDTO.setUpload(false);
                        messageDao.update(messageDTO);
                        stopSelf(startId);
                    }
                }else{
                    Log.d(TAG_CLAZZ, "The file does not exists.");
                    stopSelf(startId);
                }
            }catch (Exception e){
                // Any exception, including a null stored path or an unreadable URI, still stops
                // this start id.
                e.printStackTrace();
                Log.d(TAG_CLAZZ, String.valueOf(e.getMessage()));
                stopSelf(startId);
            }
        }else {
            Log.d(TAG_CLAZZ, "Intent is null. "+toString());
            stopSelf(startId);
        }
        // START_STICKY asks Android to recreate the service after it is killed; a restart with a
        // null intent is stopped by the first check.
        return START_STICKY;
    }

    @Nullable
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Log.d(TAG_CLAZZ, "onDestroy "+toString());
    }
}

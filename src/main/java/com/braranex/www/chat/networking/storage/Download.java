/*
 * Base callback for one Firebase file download into a local file. Firebase calls onSuccess or
 * onFailure on it, and success is forwarded to the abstract three-argument onSuccess with the file
 * and message objects given at construction. Subclasses also implement onProgress, which
 * FileStorage.download feeds with percentages.
 */
package com.braranex.www.chat.networking.storage;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.braranex.www.chat.model.dto.MessageDTO;
import com.braranex.www.chat.mvp.model.MessageMVP;

import java.io.File;

/**
 * Class downloading of messages.
 *
 * * */
public abstract class Download implements OnSuccessListener<FileDownloadTask.TaskSnapshot>, OnFailureListener {

    private static final String TAG = "storage.Download";
    private File file;
    private MessageMVP message;
    private MessageDTO messageDTO;

    public Download(File file,
                    MessageMVP message,
                    MessageDTO messageDTO) {

        this.file = file;
        this.message = message;
        this.messageDTO = messageDTO;
    }

    public abstract void onSuccess(File file, MessageMVP message, MessageDTO messageDTO);

    @Override
    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
        onSuccess(file, message, messageDTO);
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
        // A failed download deletes the local target, so no partial file is left behind.
        file.delete();
    }

    /**
     * FileStorage.download writes into this file, and deletes it when the download cannot be
     * started.
     */
    public File getFile() {
        return file;
    }

    public abstract void onProgress(int progress);
}

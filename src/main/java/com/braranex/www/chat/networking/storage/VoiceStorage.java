/*
 * Runs the same upload and download flow as FileStorage and is marked deprecated. The uri to
 * upload comes from the constructor and must be set before upload is called; the default
 * constructor leaves it null. Each object takes its own FirebaseStorage instance. download
 * attaches only success and failure listeners, so Download.onProgress is never called on this
 * path.
 */
package com.braranex.www.chat.networking.storage;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;

/**
 * Класс для работы с voice файлами. Скачивание и загрузка файлов.
 * * */
@Deprecated
public class VoiceStorage {
    private static final String TAG_CLAZZ = VoiceStorage.class.getCanonicalName();

    /**
     * One FirebaseStorage instance per object, shared by upload and download.
     */
    FirebaseStorage storage = FirebaseStorage.getInstance();
    Uri uri;
    public VoiceStorage() {}
    public VoiceStorage(Uri uri) {
        this.uri = uri;
    }

    public void upload(String path, ITaskUpload iTaskUploadVoice) {
        final StorageReference storageReferenceUpload = storage
                .getReference()
                .child(path);

        UploadTask task = storageReferenceUpload.putFile(uri);
        task.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Percent is truncated to an int: 300 of 1,200 bytes gives 25.
                iTaskUploadVoice.onProgress((int) (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount()));
            }
        });
        task.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {

            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // The failure is rethrown so the completion listener sees the upload error instead
                // of requesting a URL.
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                return storageReferenceUpload.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    // Delivers the download URL of the uploaded object as a string.
                    iTaskUploadVoice.onSuccess(task.getResult().toString());
                } else {
                    iTaskUploadVoice.onFailure(task.getException());
                }
            }
        });
    }

    public void download(String link, Download download) {
        try {
            // A null link goes to the catch, which deletes the target file and only prints the
            // trace.
            if (link == null) throw new Exception("link is null.");

            StorageReference reference = storage
                    .getReferenceFromUrl(link);

            FileDownloadTask task = reference.getFile(download.getFile());
            task.addOnSuccessListener(download);
            task.addOnFailureListener(download);
        } catch (IOException e) {
            if (download.getFile() != null) {
                download.getFile().delete();
            }
            e.printStackTrace();
        } catch (Exception e) {
            if (download.getFile() != null) {
                download.getFile().delete();
            }
            e.printStackTrace();
        }
    }
}

/* Part of the Firebase Storage stand-in: a file's place in the store. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String child) {
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    private File file() {
        return new File(storage.root, path);
    }

    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        File source = new File(uri.getPath());
        try {
            file().getParentFile().mkdirs();
            Files.copy(source.toPath(), file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.complete(new UploadTask.TaskSnapshot(source.length()), null);
        } catch (IOException e) {
            task.complete(null, e);
        }
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        try {
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.complete(new FileDownloadTask.TaskSnapshot(destination.length()), null);
        } catch (IOException e) {
            task.complete(null, e);
        }
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        return file().exists() ? Tasks.forResult(Uri.fromFile(file()))
                : Tasks.forException(new FileNotFoundException(path));
    }
}

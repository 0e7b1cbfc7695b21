/* Part of the Firebase Storage stand-in: a download to a file. */
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    public static class TaskSnapshot extends StorageTask.Snapshot {
        TaskSnapshot(long bytes) {
            super(bytes);
        }
    }
}

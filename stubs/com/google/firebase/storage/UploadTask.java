/* Part of the Firebase Storage stand-in: an upload. */
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot extends StorageTask.Snapshot {
        TaskSnapshot(long bytes) {
            super(bytes);
        }
    }
}

/*
 * Part of the Firebase Storage stand-in: a transfer is done when its task is made, and its
 * listeners are told on the main looper, through a play-services Task.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public abstract class StorageTask<S extends StorageTask.Snapshot> extends Task<S> {
    private final TaskCompletionSource<S> source = new TaskCompletionSource<>();
    private final Task<S> task = source.getTask();

    /** What a transfer has moved, out of its size. */
    public static class Snapshot {
        private final long bytes;

        Snapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        /**
         * Equals the bytes moved, since a snapshot is only made once a transfer is over; Firebase
         * gives the full size while a transfer is still running.
         */
        public long getTotalByteCount() {
            return bytes;
        }
    }

    void complete(S snapshot, Exception e) {
        if (e == null) {
            source.setResult(snapshot);
        } else {
            source.setException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends StorageTask<S>> T addOnProgressListener(OnProgressListener<S> listener) {
        // The listener is told once, after success, and never on failure, whereas Firebase calls
        // it repeatedly as bytes move.
        task.addOnSuccessListener(snapshot -> new Handler(Looper.getMainLooper()).post(() -> listener.onProgress(snapshot)));
        return (T) this;
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public S getResult() { return task.getResult(); }
    @Override public <X extends Throwable> S getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }
    @Override public Task<S> addOnSuccessListener(OnSuccessListener<? super S> l) { task.addOnSuccessListener(l); return this; }
    @Override public Task<S> addOnSuccessListener(Executor e, OnSuccessListener<? super S> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public Task<S> addOnSuccessListener(Activity a, OnSuccessListener<? super S> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public Task<S> addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public Task<S> addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public Task<S> addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public Task<S> addOnCompleteListener(OnCompleteListener<S> l) { task.addOnCompleteListener(l); return this; }
    @Override public <R> Task<R> continueWithTask(Continuation<S, Task<R>> c) { return task.continueWithTask(c); }
}

/*
 * Part of the Firebase Realtime Database stand-in: a location in the tree, and its writes.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static int pushCounter;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference reference);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, Mapper.normalize(this.path + "/" + path));
    }

    /** A new child whose key sorts after every key pushed before it, as Firebase's do. */
    public DatabaseReference push() {
        return child(pushKey());
    }

    /**
     * Firebase follows the 8 time characters with 12 random ones, raising the previous key's by
     * one within a millisecond; here 4 counter characters and 8 new random ones keep such keys in
     * order.
     */
    private static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            key.append(PUSH_CHARS.charAt((int) (now >>> (6 * i)) & 63));
        }
        for (int i = 3; i >= 0; i--) {
            key.append(PUSH_CHARS.charAt((pushCounter >>> (6 * i)) & 63));
        }
        for (int i = 0; i < 8; i++) {
            key.append(PUSH_CHARS.charAt(RANDOM.nextInt(64)));
        }
        return key.toString();
    }

    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        Map<String, Object> values = new HashMap<>();
        values.put(path, value);
        write(values, listener);
    }

    public void removeValue() {
        setValue(null);
    }

    public void updateChildren(Map<String, Object> children) {
        updateChildren(children, null);
    }

    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            values.put(path + "/" + child.getKey(), child.getValue());
        }
        write(values, listener);
    }

    private void write(Map<String, Object> values, CompletionListener listener) {
        db.write(values);
        if (listener != null) {
            db.post(() -> listener.onComplete(null, this));
        }
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    @Override
    public String toString() {
        // Firebase gives the location's full database URL instead.
        return "stand-in://database/" + path;
    }
}

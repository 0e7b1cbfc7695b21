/*
 * Stand-in for the Firebase Realtime Database (a cloud service, not served by a registry): an
 * in-process database that every user of this process shares. It keeps a tree of values (maps,
 * lists, strings, numbers, booleans), writes at once, and tells the value and child listeners of
 * every change on the main looper, as Firebase does. ".info/connected" is always true and
 * ".info/serverTimeOffset" always 0.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();
    private Handler mainHandler;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Mapper.normalize(path));
    }

    public void goOnline() {
    }

    synchronized Object read(String path) {
        if (path.equals(".info/connected")) {
            return true;
        }
        if (path.equals(".info/serverTimeOffset")) {
            return 0L;
        }
        Object node = root;
        for (String key : Mapper.keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return Mapper.copy(node);
    }

    /** Writes every path of the map, then tells the listeners once. */
    void write(Map<String, Object> values) {
        synchronized (this) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                put(Mapper.keys(entry.getKey()), Mapper.resolve(Mapper.toTree(entry.getValue())));
            }
        }
        notifyListeners();
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> keys, Object value) {
        Map<String, Object> node = root;
        for (int i = 0; i < keys.size() - 1; i++) {
            Object child = node.get(keys.get(i));
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                node.put(keys.get(i), child);
            }
            node = (Map<String, Object>) child;
        }
        if (keys.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
        } else if (value == null) {
            node.remove(keys.get(keys.size() - 1));
        } else {
            node.put(keys.get(keys.size() - 1), value);
        }
        prune(root);
    }

    /** Firebase keeps no empty nodes. */
    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> node) {
        node.values().removeIf(child -> child instanceof Map && prune((Map<String, Object>) child));
        return node.isEmpty();
    }

    void register(Query.Registration registration) {
        synchronized (this) {
            registrations.add(registration);
        }
        post(registration::update);
    }

    synchronized void unregister(Object listener) {
        registrations.removeIf(r -> r.listener == listener);
    }

    private void notifyListeners() {
        List<Query.Registration> current;
        synchronized (this) {
            current = new ArrayList<>(registrations);
        }
        for (Query.Registration registration : current) {
            post(registration::update);
        }
    }

    void post(Runnable runnable) {
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }
}

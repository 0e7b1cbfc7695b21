/*
 * Part of the Firebase Realtime Database stand-in: the value of a location at one moment.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a value tree and its child keys; child walks the path through that tree and wraps the
 * result in a new snapshot, so hasChild and getChildren never read the database.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    final Object value;
    private final List<String> keys;

    DataSnapshot(DatabaseReference ref, Object value, List<String> keys) {
        this.ref = ref;
        this.value = value;
        this.keys = keys;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return Mapper.copy(value);
    }

    public <T> T getValue(Class<T> type) {
        return Mapper.fromTree(value, type);
    }

    public DataSnapshot child(String path) {
        Object child = value;
        for (String key : Mapper.keys(path)) {
            child = Mapper.child(child, key);
        }
        return new DataSnapshot(ref.child(path), child, Mapper.orderedKeys(child));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return keys.size();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String key : keys) {
            children.add(child(key));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}

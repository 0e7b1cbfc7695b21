/* Part of the Firebase Realtime Database stand-in: the value a transaction works on. */
package com.google.firebase.database;

public class MutableData {
    private final Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return Mapper.fromTree(value, type);
    }
}

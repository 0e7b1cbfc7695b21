/*
 * Base of the table wrappers: holds the owner of type T, through which a table reaches its
 * database, and the table's name, used in error messages. The read helpers turn SQL NULL into 0,
 * false or null. The write helpers store null values as SQL NULL and other objects as Gson JSON
 * text or Java-serialized blobs.
 */
package com.norreto.sos.core.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;

/**
 * Base of the tables: the database that holds them and the helpers that read and write columns.
 * Objects are stored as JSON text (Gson) or as serialized blobs.
 */
public abstract class Tabla<T> {
    /**
     * One Gson instance serves all tables; Gson is thread-safe.
     */
    private static final Gson GSON = new Gson();

    protected final T db;
    protected final String tableName;

    public Tabla(T db, String tableName) {
        this.db = db;
        this.tableName = tableName;
    }

    /**
     * NULL reads as 0, so getBool reads NULL as false.
     */
    protected int getInt(Cursor cursor, int column) {
        return cursor.isNull(column) ? 0 : cursor.getInt(column);
    }

    protected String getString(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : cursor.getString(column);
    }

    protected boolean getBool(Cursor cursor, int column) {
        return getInt(cursor, column) != 0;
    }

    /**
     * Takes a Type, not a Class, so generic types such as lists can be read with a Gson TypeToken.
     */
    protected <E> E getGson(Cursor cursor, int column, Type type) {
        String json = getString(cursor, column);
        return json == null ? null : GSON.<E>fromJson(json, type);
    }

    protected void setGson(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, GSON.toJson(value));
        }
    }

    @SuppressWarnings("unchecked")
    protected <E> E getSerializable(Cursor cursor, int column, Class<?> type) {
        if (cursor.isNull(column)) {
            return null;
        }
        // The blob must hold one object written by setSerializable; a read or class failure
        // becomes an IllegalStateException naming the column index and the table.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(column)))) {
            return (E) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Column " + column + " of " + tableName, e);
        }
    }

    protected void setSerializable(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A value that is not Serializable makes writeObject throw, which surfaces as an
        // IllegalArgumentException naming the key and the table.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Column " + key + " of " + tableName, e);
        }
        values.put(key, bytes.toByteArray());
    }

    protected void putNull(ContentValues values, String... keys) {
        for (String key : keys) {
            values.putNull(key);
        }
    }
}

/*
 * Opens the app's SQLite database and gives each table a wrapper that works through it. Building a
 * DB opens the file writable, running the Helper's table creation on a first install, and then
 * makes one wrapper per table, all sharing this object. getAuthCookie and getUser open a DB, read
 * and close it for one-off reads; other callers must close what they open.
 */
package com.norreto.sos.core.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norreto.sos.core.model.AuthCookie;
import com.norreto.sos.core.model.User;

/**
 * The app's SQLite database and its tables. Open one with {@link #newInstance(Context)} and close
 * it when done.
 */
public class DB {
    private static final String NAME = "sos.db";
    /**
     * Raising this runs onUpgrade on existing installs instead of onCreate.
     */
    private static final int VERSION = 1;

    public final SQLiteDatabase db;
    public final TbAuthCookie authCookie;
    public final TbUser user;
    public final TbCategoria categoria;
    public final TbCurso curso;
    public final TbLeccion leccion;
    public final TbProvincia provincia;

    private final Helper helper;

    private DB(Helper helper) {
        this.helper = helper;
        // Assigned before the wrappers are built, since they reach the database through this
        // object.
        this.db = helper.getWritableDatabase();
        authCookie = new TbAuthCookie(this);
        user = new TbUser(this);
        categoria = new TbCategoria(this);
        curso = new TbCurso(this);
        leccion = new TbLeccion(this);
        provincia = new TbProvincia(this);
    }

    public static DB newInstance(Context context) {
        // The application context keeps the helper from holding on to an activity.
        return new DB(new Helper(context.getApplicationContext()));
    }

    public void close() {
        helper.close();
    }

    /**
     * The finally closes the database even when the read throws.
     */
    public static AuthCookie getAuthCookie(Context context) {
        DB db = newInstance(context);
        try {
            return db.authCookie.getAuthCookie();
        } finally {
            db.close();
        }
    }

    public static User getUser(Context context) {
        DB db = newInstance(context);
        try {
            return db.user.getUser();
        } finally {
            db.close();
        }
    }

    /**
     * Creates every table when the database file is first made; onUpgrade does nothing.
     */
    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TbAuthCookie.CREATE_TABLE_AUTH_COOKIE);
            db.execSQL(TbUser.CREATE_TABLE_USER);
            db.execSQL(TbCategoria.CREATE_TABLE_CATEGORIA);
            db.execSQL(TbCurso.CREATE_TABLE_CURSO);
            db.execSQL(TbLeccion.CREATE_TABLE_LECCION);
            db.execSQL(TbPais.CREATE_TABLE_TB_PAIS);
            db.execSQL(TbProvincia.CREATE_TABLE_TB_PROVINCIA);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

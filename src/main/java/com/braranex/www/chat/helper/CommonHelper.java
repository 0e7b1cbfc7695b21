package com.braranex.www.chat.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Clase base abstracta para los helpers de la base de datos.
 */
public abstract class CommonHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "chat_module"; // Nombre de la base de datos.
    private static final int VERSION = 8; // Versión actual de la base de datos.

    /**
     * Constructor principal del SQLiteOpenHelper.
     * 
     * @param context
     */
    public CommonHelper(Context context) {
        super(context, DB_NAME, null /* used to create a cursor, null uses the default */, VERSION /* database version */);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder tableMessages = new StringBuilder();
        // @formatter:off
        tableMessages.append("CREATE TABLE ").append("messages").append("(")
            .append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
            .append("key").append(" TEXT UNIQUE, ")
            .append("message").append(" TEXT, ")
            .append("link").append(" TEXT, ")
            .append("type").append(" TEXT, ")
            .append("timestamp").append(" INTEGER, ")
            .append("username").append(" TEXT, ")
            .append("isUpload").append(" TEXT, ")
            .append("isDownload").append(" TEXT, ")
            .append("nameFile").append(" TEXT, ")
            .append("issue").append(" TEXT ")
            .append(");");
        // @formatter:on
        db.execSQL(tableMessages.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuffer messagesBuffer = new StringBuffer("DROP TABLE IF EXISTS ").append("messages");
        db.execSQL(messagesBuffer.toString());
        onCreate(db); // Then create all again
    }
}

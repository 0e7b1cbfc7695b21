/*
 * Stores the session cookie in a one-row table and its user through the user table. setAuthCookie
 * replaces any stored session inside a transaction. getAuthCookie rebuilds the cookie from the
 * first row and attaches the stored user. deleteAuthCookie removes the user along with the cookie.
 */
package com.norreto.sos.core.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.norreto.sos.core.model.AuthCookie;

/**
 * The session's cookie: one row at most. Its user is kept in the user table.
 */
public class TbAuthCookie extends Tabla<DB> {
    public static final String CREATE_TABLE_AUTH_COOKIE =
            "CREATE TABLE IF NOT EXISTS " + AuthCookieEntry.TABLE_NAME + " ("
                    + AuthCookieEntry.COOKIE + " text, "
                    + AuthCookieEntry.COOKIE_NAME + " text"
                    + ")";

    public static final class AuthCookieEntry implements BaseColumns {
        public static final String TABLE_NAME = "auth_cookie";
        public static final String COOKIE = "cookie";
        public static final String COOKIE_NAME = "cookie_name";
    }

    public TbAuthCookie(DB db) {
        super(db, AuthCookieEntry.TABLE_NAME);
    }

    public boolean setAuthCookie(AuthCookie authCookie) {
        // Inside the transaction, a false result or an exception leaves it unmarked, so
        // endTransaction rolls back and the previous session stays.
        db.db.beginTransaction();
        try {
            // This also deletes the stored user, so a cookie without a user leaves no user behind.
            deleteAuthCookie();
            ContentValues values = new ContentValues();
            values.put(AuthCookieEntry.COOKIE, authCookie.cookie);
            values.put(AuthCookieEntry.COOKIE_NAME, authCookie.cookieName);
            // insertOrThrow throws on failure instead of returning -1; the finally still ends the
            // transaction, which then rolls back.
            boolean ok = db.db.insertOrThrow(AuthCookieEntry.TABLE_NAME, null, values) >= 0
                    && (authCookie.user == null || db.user.setUser(authCookie.user));
            if (ok) {
                db.db.setTransactionSuccessful();
            }
            return ok;
        } finally {
            db.db.endTransaction();
        }
    }

    /**
     * The stored cookie with its user, or null when there is no session.
     */
    public AuthCookie getAuthCookie() {
        AuthCookie authCookie = null;
        // Reads all rows and uses only the first; none means no session and a null result.
        Cursor cursor = db.db.query(AuthCookieEntry.TABLE_NAME, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            authCookie = new AuthCookie();
            authCookie.cookie = getString(cursor, cursor.getColumnIndex(AuthCookieEntry.COOKIE));
            authCookie.cookieName = getString(cursor, cursor.getColumnIndex(AuthCookieEntry.COOKIE_NAME));
            authCookie.user = db.user.getUser();
        }
        cursor.close();
        return authCookie;
    }

    public boolean deleteAuthCookie() {
        db.user.deleteUser();
        // The where clause "1" matches every row; returns true when at least one cookie row was
        // removed.
        return db.db.delete(AuthCookieEntry.TABLE_NAME, "1", null) > 0;
    }
}

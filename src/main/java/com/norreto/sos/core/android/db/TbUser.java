/*
 * Keeps a single user as one row of the user table and maps it to and from a User object. setUser
 * flattens the User into ContentValues, using plain columns for scalar fields, setGson for
 * channel, payment, profile and answer data and setSerializable for the blob columns, then swaps
 * the old row for the new one inside a transaction. getUser reads the first row back, calling
 * getGson and getSerializable with the types each column was written with, and rebuilds the nested
 * payment and premium-analysis objects. deleteUser empties the table.
 */
package com.norreto.sos.core.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.norreto.sos.core.model.Answer;
import com.norreto.sos.core.model.Channel;
import com.norreto.sos.core.model.TicketTarot;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.model.UserPayment;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TbUser extends Tabla<DB> {
    private static final String TAG = "User";
    public static final String[] VERSIONS = new String[]{
    };
    /**
     * id is declared integer and named in PRIMARY KEY, so SQLite uses it as the row id; setUser
     * relies on this when it compares the insert result with user.id.
     */
    public static final String CREATE_TABLE_USER =
            "CREATE TABLE IF NOT EXISTS user ("
                    + "id integer, "
                    + "email text, "
                    + "url text, "
                    + "displayname text, "
                    + "firstname text, "
                    + "lastname text, "
                    + "capabilities blob, "
                    + "extra_analysis integer, "
                    + "clientChannels text, "
                    + "adminChannels text, "
                    + "datos_perfil text, "
                    + "premium_analysis_date_last_review text, "
                    + "premium_analysis_today_time text, "
                    + "premium_analysis_countdown text, "
                    + "premium_analysis_allow_new_analysis integer, "
                    + "issues_pack blob, "
                    + "pay_customer text, "
                    + "pay_subscription text, "
                    + "pay_card text, "
                    + "answer_repository text, "
                    + "services_credits blob, "
                    + "ticket_tarot_in_review blob, "
                    + "historial_tickets_tarot blob, "
                    + "PRIMARY KEY (id) "
                    + ")";

    public static class UserEntry implements BaseColumns {
        public static final String TABLE_NAME = "user";

        public static final String INTEGER = "integer";
        public static final String TEXT = "text";
        /**
         * ID and EMAIL are compile-time String constants, so using them above their declarations
         * gives their values, not null.
         */
        public static final String[][] COLUMNS_TYPE = new String[][]{
                { UserEntry.ID , INTEGER },
                { UserEntry.EMAIL , TEXT },
        };
        public static final String ID = "id";
        public static final String EMAIL = "email";
        public static final String URL = "url";
        public static final String DISPLAYNAME = "displayname";
        public static final String FIRSTNAME = "firstname";
        public static final String LASTNAME = "lastname";
        public static final String EXTRA_ANALYSIS = "extra_analysis";
        public static final String CLIENT_CHANNELS = "clientChannels";
        public static final String ADMIN_CHANNELS = "adminChannels";
        public static final String PAY_CUSTOMER = "pay_customer";
        public static final String PAY_SUBSCRIPTION = "pay_subscription";
        public static final String PAY_CARD = "pay_card";
        public static final String DATOS_PERFIL = "datos_perfil";
        public static final String ANSWER_REPOSITORY = "answer_repository";
        public static final String ISSUES_PACK = "issues_pack";
        public static final String SERVICES_CREDITS = "services_credits";
        public static final String TICKET_TAROT_IN_REVIEW = "ticket_tarot_in_review";
        public static final String HISTORIAL_TICKETS_TAROT = "historial_tickets_tarot";

        public static final String PREMIUM_ANALYSIS_DATE_LAST_REVIEW = "premium_analysis_date_last_review";
        public static final String PREMIUM_ANALYSIS_TODAY_TIME = "premium_analysis_today_time";
        public static final String PREMIUM_ANALYSIS_COUNTDOWN = "premium_analysis_countdown";
        public static final String PREMIUM_ANALYSIS_ALLOW_NEW_ANALYSIS = "premium_analysis_allow_new_analysis";

        @Deprecated
        public static final String CAPABILITIES = "capabilities";
    }

    public TbUser(DB readWritableDatabase) {
        super(readWritableDatabase, UserEntry.TABLE_NAME);
    }

    public boolean setUser(User user) {
        Log.d(TAG, "setUser: " + user.id);
        Log.d(TAG, "setUser.nombre: " + user.firstname);

        ContentValues values = new ContentValues();
        values.put(UserEntry.ID, user.id);
        values.put(UserEntry.EMAIL, user.email);
        values.put(UserEntry.URL, user.url);
        values.put(UserEntry.DISPLAYNAME, user.displayname);
        values.put(UserEntry.FIRSTNAME, user.firstname);
        values.put(UserEntry.LASTNAME, user.lastname);
        values.put(UserEntry.EXTRA_ANALYSIS, user.extra_analysis);

        // getUser reads both channel columns back as ArrayList<Channel>, so the values stored here
        // must fit that type.
        setGson(values, UserEntry.CLIENT_CHANNELS, user.clientChannels);
        setGson(values, UserEntry.ADMIN_CHANNELS, user.adminChannels);

        // Without stripe_data the three payment columns are handed to putNull; getUser creates
        // stripe_data again only when at least one of these columns is read back as non-null.
        if (user.stripe_data == null) {
            putNull(values, UserEntry.PAY_CUSTOMER, UserEntry.PAY_SUBSCRIPTION, UserEntry.PAY_CARD);
        } else {
            final UserPayment.StripeData sd = user.stripe_data;
            setGson(values, UserEntry.PAY_CUSTOMER, sd.pay_customer);
            setGson(values, UserEntry.PAY_SUBSCRIPTION, sd.pay_subscription);
            setGson(values, UserEntry.PAY_CARD, sd.pay_card);
        }
        setGson(values, UserEntry.DATOS_PERFIL, user.datos_perfil);
        setGson(values, UserEntry.ANSWER_REPOSITORY, user.answerRepository);
        // getUser reads issues_pack with a plain ObjectInputStream and casts the result to a Map,
        // so what is written here must be a Java-serialized map for it to load.
        setSerializable(values, UserEntry.ISSUES_PACK, user.issuesPack);
        setSerializable(values, UserEntry.SERVICES_CREDITS, user.services_credits);
        setSerializable(values, UserEntry.TICKET_TAROT_IN_REVIEW, user.ticket_tarot_in_review);
        setSerializable(values, UserEntry.HISTORIAL_TICKETS_TAROT, user.historial_tickets_tarot);

        // The four premium-analysis columns are written from pa only when it exists; getUser, by
        // contrast, always creates a PremiumAnalisis and fills it from these columns whatever they
        // hold.
        if (user.premium_analysis == null) {
            putNull(values, UserEntry.PREMIUM_ANALYSIS_DATE_LAST_REVIEW, UserEntry.PREMIUM_ANALYSIS_TODAY_TIME, UserEntry.PREMIUM_ANALYSIS_COUNTDOWN, UserEntry.PREMIUM_ANALYSIS_ALLOW_NEW_ANALYSIS);
        } else {
            final User.PremiumAnalisis pa = user.premium_analysis;
            values.put(UserEntry.PREMIUM_ANALYSIS_DATE_LAST_REVIEW, pa.date_last_review);
            values.put(UserEntry.PREMIUM_ANALYSIS_TODAY_TIME, pa.today_time);
            values.put(UserEntry.PREMIUM_ANALYSIS_COUNTDOWN, pa.countdown);
            values.put(UserEntry.PREMIUM_ANALYSIS_ALLOW_NEW_ANALYSIS, pa.allow_new_analysis);
        }

        // Delete and insert share one transaction: if insertOrThrow throws,
        // setTransactionSuccessful is skipped and endTransaction in the finally block rolls back
        // the delete, so the previous user row stays.
        db.db.beginTransaction();
        try {
            // The result of deleteUser is ignored, so a first save into an empty table still goes
            // on to the insert.
            deleteUser();
            // insertOrThrow returns the new row id, which is the id column here; for a user with
            // id 42 the insert returns 42 and the method returns true.
            boolean inserted = db.db.insertOrThrow(UserEntry.TABLE_NAME, null, values) == user.id;
            db.db.setTransactionSuccessful();
            return inserted;
        } finally {
            db.db.endTransaction();
        }
    }

    public User getUser() {
        User user = null;
        // Only the first row is read; setUser keeps the table to one row by deleting before each
        // insert.
        Cursor cursor = db.db.rawQuery("SELECT * FROM " + UserEntry.TABLE_NAME, null);

        if(cursor.moveToFirst()) {
            // Positions are looked up by name, so the order of columns in the table does not
            // matter; getColumnIndex gives -1 for a name the table lacks.
            int POS_ID = cursor.getColumnIndex(UserEntry.ID);
            int POS_EMAIL = cursor.getColumnIndex(UserEntry.EMAIL);
            int POS_URL = cursor.getColumnIndex(UserEntry.URL);
            int POS_DISPLAYNAME = cursor.getColumnIndex(UserEntry.DISPLAYNAME);
            int POS_FIRSTNAME = cursor.getColumnIndex(UserEntry.FIRSTNAME);
            int POS_LASTNAME = cursor.getColumnIndex(UserEntry.LASTNAME);
            int POS_EXTRA_ANALYSIS = cursor.getColumnIndex(UserEntry.EXTRA_ANALYSIS);
            int POS_CLIENT_CHANNELS = cursor.getColumnIndex(UserEntry.CLIENT_CHANNELS);
            int POS_ADMIN_CHANNELS = cursor.getColumnIndex(UserEntry.ADMIN_CHANNELS);
            int POS_PAY_CUSTOMER = cursor.getColumnIndex(UserEntry.PAY_CUSTOMER);
            int POS_PAY_SUSCRIPTION = cursor.getColumnIndex(UserEntry.PAY_SUBSCRIPTION);
            int POS_PAY_CARD = cursor.getColumnIndex(UserEntry.PAY_CARD);
            int POS_DATOS_PERFIL = cursor.getColumnIndex(UserEntry.DATOS_PERFIL);
            int POS_PREMIUM_ANALYSIS_DATE_LAST = cursor.getColumnIndex(UserEntry.PREMIUM_ANALYSIS_DATE_LAST_REVIEW);
            int POS_PREMIUM_ANALYSIS_TODAY_TIME = cursor.getColumnIndex(UserEntry.PREMIUM_ANALYSIS_TODAY_TIME);
            int POS_PREMIUM_ANALYSIS_COUNTDOWN = cursor.getColumnIndex(UserEntry.PREMIUM_ANALYSIS_COUNTDOWN);
            int POS_PREMIUM_ANALYSIS_ALLOW_NEW_ANALYSIS = cursor.getColumnIndex(UserEntry.PREMIUM_ANALYSIS_ALLOW_NEW_ANALYSIS);
            int POS_ANSWER_REPOSITORY = cursor.getColumnIndex(UserEntry.ANSWER_REPOSITORY);
            int POS_ISSUES_PACK = cursor.getColumnIndex(UserEntry.ISSUES_PACK);
            int POS_SERVICES_CREDITS = cursor.getColumnIndex(UserEntry.SERVICES_CREDITS);
            int POS_TICKET_TAROT_IN_REVIEW = cursor.getColumnIndex(UserEntry.TICKET_TAROT_IN_REVIEW);
            int POS_HISTORIAL_TICKETS_TAROT = cursor.getColumnIndex(UserEntry.HISTORIAL_TICKETS_TAROT);

            user = new User();
            user.id = getInt(cursor, POS_ID);
            user.email = getString(cursor, POS_EMAIL);
            user.url = getString(cursor, POS_URL);
            user.displayname = getString(cursor, POS_DISPLAYNAME);
            user.firstname = getString(cursor, POS_FIRSTNAME);
            user.lastname = getString(cursor, POS_LASTNAME);
            user.extra_analysis = getInt(cursor, POS_EXTRA_ANALYSIS);
            // The TypeToken keeps the generic element type, so getGson receives ArrayList<Channel>
            // rather than a raw list; the same type is used for both channel columns.
            final Type listChannelType = new TypeToken<ArrayList<Channel>>(){}.getType();
            user.adminChannels    = getGson(cursor, POS_ADMIN_CHANNELS, listChannelType);
            user.clientChannels   = getGson(cursor, POS_CLIENT_CHANNELS, listChannelType);

            final UserPayment.PayCustomer pc       = getGson(cursor, POS_PAY_CUSTOMER, UserPayment.PayCustomer.class);
            final UserPayment.PaySuscription ps    = getGson(cursor, POS_PAY_SUSCRIPTION, UserPayment.PaySuscription.class);
            final UserPayment.PayCard pcc          = getGson(cursor, POS_PAY_CARD, UserPayment.PayCard.class);
            // When all three payment parts are null, stripe_data is not assigned.
            if (pc != null || ps != null || pcc != null) {
                user.stripe_data = new UserPayment.StripeData();
                user.stripe_data.pay_customer        = pc;
                user.stripe_data.pay_subscription    = ps;
                user.stripe_data.pay_card            = pcc;
            }

            // A NULL datos_perfil column is skipped, so datos_perfil is not assigned on the new
            // User.
            if (cursor.getType(POS_DATOS_PERFIL) != Cursor.FIELD_TYPE_NULL) {
                user.datos_perfil = getGson(cursor, POS_DATOS_PERFIL, new HashMap<String, String>().getClass());
            }

            final Type listAnswerType = new TypeToken<ArrayList<Answer>>(){}.getType();
            user.answerRepository = getGson(cursor, POS_ANSWER_REPOSITORY, listAnswerType);

            if (cursor.getType(POS_ISSUES_PACK) != Cursor.FIELD_TYPE_NULL) {
                byte[] BLOBbytes = cursor.getBlob(POS_ISSUES_PACK);
                // Any exception while reading or casting the blob is logged and issuesPack is left
                // unassigned, so the rest of the user still loads.
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(BLOBbytes);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    user.issuesPack = (Map<String, User.IssuePack>) ois.readObject();
                } catch (Exception e) {
                    Log.e(TAG, "getUser", e);
                }
            }

            // getSerializable receives only the runtime class of each value; generic parameters
            // such as the Integer in HashMap<String, Integer> are erased, so only the outer class
            // reaches it.
            user.services_credits = getSerializable(cursor, POS_SERVICES_CREDITS, new HashMap<String, Integer>().getClass());
            user.ticket_tarot_in_review = getSerializable(cursor, POS_TICKET_TAROT_IN_REVIEW, TicketTarot.class);
            user.historial_tickets_tarot = getSerializable(cursor, POS_HISTORIAL_TICKETS_TAROT, Collections.<TicketTarot>emptyList().getClass());

            user.premium_analysis = new User.PremiumAnalisis();
            user.premium_analysis.date_last_review = getString(cursor, POS_PREMIUM_ANALYSIS_DATE_LAST);
            user.premium_analysis.today_time = getString(cursor, POS_PREMIUM_ANALYSIS_TODAY_TIME);
            user.premium_analysis.countdown = getString(cursor, POS_PREMIUM_ANALYSIS_COUNTDOWN);
            // allow_new_analysis was stored into an integer column and is read back through
            // getBool.
            user.premium_analysis.allow_new_analysis = getBool(cursor, POS_PREMIUM_ANALYSIS_ALLOW_NEW_ANALYSIS);
        }
        cursor.close();
        if (user != null) {
            Log.d(TAG, "getUser: " + user.id);
            Log.d(TAG, "getUser.nombre: " + user.firstname);
        }
        // Null when the table has no rows.
        return user;
    }

    public boolean deleteUser() {
        // The where clause "1" matches every row; the result is true only when at least one row
        // was removed, so an empty table gives false.
        return db.db.delete(UserEntry.TABLE_NAME, "1", null) > 0;
    }

}

/*
 * Stores message records in a SQLite table named messages, reached through a helper that opens the
 * database. Each of save, update and findById opens its own database handle, runs one statement
 * and closes the handle before returning, so no connection is held between calls. Rows are matched
 * on their key column. findById rebuilds a MessageDTO from the columns by position.
 */
package com.braranex.www.chat.model.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.braranex.www.chat.helper.MessageHelper;
import com.braranex.www.chat.model.dto.MessageDTO;

public class MessageDao implements IDao<MessageDTO> {

    private MessageHelper messageHelper;

    public MessageDao(Context context) {
        messageHelper = new MessageHelper(context);
    }

    @Override
    public boolean save(MessageDTO messageDTO) {
        SQLiteDatabase db = messageHelper.getWritableDatabase();

        db.insert("messages", null, messageDTO.getValues());
        db.close();
        // The result is true in every case, because the row id returned by insert is not checked.
        return true;
    }

    @Override
    public boolean update(MessageDTO messageDTO) {
        SQLiteDatabase db = messageHelper.getWritableDatabase();

        /*Which row to update, based on the key*/
        String selection = "key" + " = ?";

        String[] selectionArgs = {messageDTO.getKey()};

        db.update(
                "messages",
                messageDTO.getValues(),
                selection,
                selectionArgs);
        db.close();
        return true;
    }

    @Override
    public MessageDTO findById(Object key) {
        SQLiteDatabase db = messageHelper.getReadableDatabase();

        StringBuffer query = new StringBuffer("SELECT * FROM ");
        query.append("messages").append(" where").append(" ");
        query.append("key").append(" = ?");

        // The key is cast to String, so callers must pass a String; it is bound as a query
        // argument rather than joined into the SQL text.
        Cursor cursor = db.rawQuery(query.toString(), new String[]{(String) key});
        if (cursor.moveToFirst()) {
            // Column 0 is skipped. Columns 1 to 10 go to the constructor in order, with column 5
            // read as a long, so the table's column order must match this list.
            MessageDTO messageDTO = new MessageDTO(
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getLong(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getString(10));
            cursor.close();
            db.close();
            return messageDTO;
        }

        // With no matching row the cursor and database are still closed, and null is returned.
        cursor.close();
        db.close();
        return null;
    }
}

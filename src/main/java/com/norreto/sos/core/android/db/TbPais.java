/*
 * Keeps country codes and their names in the pais table, one row per id_pais. setPaises writes a
 * whole map row by row and reports whether every entry was inserted. countPaises counts the stored
 * rows, getPais looks up one name ignoring letter case, and getPaises reads all rows back into a
 * map. The class is marked deprecated.
 */
package com.norreto.sos.core.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class TbPais extends Tabla<DB> {
    /**
     * id_pais is the primary key, so each code is stored once; the lookups in getPais compare it
     * with NOCASE.
     */
    public static final String CREATE_TABLE_TB_PAIS =
            "CREATE TABLE IF NOT EXISTS pais ("
                    + "id_pais text, "
                    + "nombre text, "
                    + "PRIMARY KEY (id_pais) "
                    + ")";

    private static final String TAG = "Pais";

    public static final class PaisEntry implements BaseColumns {
        public static final String TABLE_NAME = "pais";
        public static final String ID_PAIS = "id_pais";
        public static final String NOMBRE = "nombre";
    }

    public TbPais(DB readWritableDatabase) {
        super(readWritableDatabase, PaisEntry.TABLE_NAME);
    }

    public boolean setPaises(Map<String, String> paises) {
        db.db.delete(PaisEntry.TABLE_NAME, "", null);

        int insertados = 0;
        // One ContentValues is reused for every entry; each put replaces the value held for the
        // same key, so every insert carries only the current code and name.
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry: paises.entrySet()) {
            values.put(PaisEntry.ID_PAIS, entry.getKey());
            values.put(PaisEntry.NOMBRE, entry.getValue());
            if (db.db.insertOrThrow(PaisEntry.TABLE_NAME, null, values) >= 0) {
                insertados++;
            } else {
                Log.d(TAG, "Error al insertar pais: " + entry.getKey());
            }
        }
        // True only when each insert reported a row id of zero or more; an empty map gives 0 == 0
        // and returns true.
        return insertados == paises.size();
    }

    public long countPaises() {
        return DatabaseUtils.queryNumEntries(db.db, PaisEntry.TABLE_NAME);
    }

    public String getPais(String id_pais) {
        String result = null;
        // COLLATE NOCASE makes the match ignore letter case, so asking for "es" finds a row stored
        // as "ES"; only the first matching row is read, and null is returned when nothing matches.
        Cursor cursor = db.db.query(PaisEntry.TABLE_NAME, null, PaisEntry.ID_PAIS + " = ? COLLATE NOCASE", new String[]{ id_pais }, null, null, null);

        if (cursor.moveToFirst()) {
            int POS_NOMBRE = cursor.getColumnIndex(PaisEntry.NOMBRE);
            result = getString(cursor, POS_NOMBRE);
        }
        cursor.close();
        return result;
    }

    public Map<String, String> getPaises() {
        // An empty map, never null, is returned when the table has no rows; HashMap keeps no row
        // order.
        Map<String, String> paises = new HashMap<>();
        Cursor cursor = db.db.query(PaisEntry.TABLE_NAME, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            int POS_ID_PAIS = cursor.getColumnIndex(PaisEntry.ID_PAIS);
            int POS_NOMBRE = cursor.getColumnIndex(PaisEntry.NOMBRE);

            do {
                String _id_pais = getString(cursor, POS_ID_PAIS);
                String _nombre = getString(cursor, POS_NOMBRE);
                paises.put(_id_pais, _nombre);
            } while (cursor.moveToNext());

        }
        cursor.close();
        return paises;
    }

}

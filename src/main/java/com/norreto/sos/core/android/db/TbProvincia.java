/*
 * Stores provinces per country in the provincia table, keyed by the pair of province id and
 * country id. Both setProvincias overloads first remove the country's rows through
 * deleteProvincias and then insert the given provinces one by one, returning whether every insert
 * reported a row id. getProvincia looks up one name and getProvincias lists a country's provinces
 * sorted by name; every country and id match ignores letter case.
 */
package com.norreto.sos.core.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.norreto.sos.core.model.Provincia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TbProvincia extends Tabla<DB> {
    /**
     * The composite key lets the same province id appear under different countries, but only once
     * per country.
     */
    public static final String CREATE_TABLE_TB_PROVINCIA =
            "CREATE TABLE IF NOT EXISTS provincia ("
                    + "id text, "
                    + "id_pais text, "
                    + "nombre text, "
                    + "PRIMARY KEY (id, id_pais)"
                    + ")";

    private static final String TAG = "Provincia";

    public static final class ProvinciaEntry implements BaseColumns {
        public static final String TABLE_NAME = "provincia";
        public static final String ID = "id";
        public static final String NOMBRE = "nombre";
        public static final String ID_PAIS = "id_pais";

    }

    public TbProvincia(DB readWritableDatabase) {
        super(readWritableDatabase, ProvinciaEntry.TABLE_NAME);
    }

    public boolean setProvincias(String idPais, Map<String, String> provincias) {

        // Deleting first makes the call replace the country's provinces instead of adding to them;
        // the delete matches id_pais ignoring case, so rows stored under "ES" are removed for "es"
        // too, while new rows keep idPais exactly as passed.
        deleteProvincias(idPais);

        int insertados = 0;
        // One ContentValues is reused; each put overwrites the same three keys, so every insert
        // holds only the current province.
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry: provincias.entrySet()) {
            values.put(ProvinciaEntry.ID, entry.getKey());
            values.put(ProvinciaEntry.ID_PAIS, idPais);
            values.put(ProvinciaEntry.NOMBRE, entry.getValue());
            if (db.db.insertOrThrow(ProvinciaEntry.TABLE_NAME, null, values) >= 0) {
                insertados++;
            } else {
                Log.d(TAG, "Error al insertar provincia: " + entry.getKey());
            }
        }
        return insertados == provincias.size();
    }

    public boolean setProvincias(String idPais, String[][] provincias) {

        deleteProvincias(idPais);

        int insertados = 0;
        ContentValues values = new ContentValues();
        // Each inner array is read as id at index 0 and name at index 1; extra elements are
        // ignored and an array shorter than two throws ArrayIndexOutOfBoundsException.
        for (String[] provincia: provincias) {
            values.put(ProvinciaEntry.ID, provincia[0]);
            values.put(ProvinciaEntry.ID_PAIS, idPais);
            values.put(ProvinciaEntry.NOMBRE, provincia[1]);
            // A repeated id in the array breaks the primary key, and insertOrThrow then throws an
            // SQLException instead of returning; no transaction is opened here, so the delete and
            // any earlier inserts of the loop are not undone by this method.
            if (db.db.insertOrThrow(ProvinciaEntry.TABLE_NAME, null, values) >= 0) {
                insertados++;
            } else {
                Log.d(TAG, "Error al insertar provincia: " + Arrays.toString(provincia));
            }
        }
        // For example three arrays with three successful inserts give 3 == 3 and true; an empty
        // array only deletes the country's rows and returns true.
        return insertados == provincias.length;
    }

    public String getProvincia(String idPais, String id_provincia) {
        String result = null;
        String selection = ProvinciaEntry.ID + " = ? COLLATE NOCASE AND " + ProvinciaEntry.ID_PAIS + " = ? COLLATE NOCASE";
        // The arguments follow the order of the placeholders: province id first, then country id.
        String[] selectionArgs = { id_provincia, idPais };
        Cursor cursor = db.db.query(ProvinciaEntry.TABLE_NAME, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            int POS_NOMBRE = cursor.getColumnIndex(ProvinciaEntry.NOMBRE);
            result = getString(cursor, POS_NOMBRE);
        }
        cursor.close();
        return result;
    }

    public List<Provincia> getProvincias(String idPais) {
        List<Provincia> provincias = new ArrayList<>();
        String selection = ProvinciaEntry.ID_PAIS + " = ? COLLATE NOCASE";
        String[] selectionArgs = { idPais };
        // NOCASE sorting orders names regardless of case, so "avila" comes before "Burgos", which
        // a case-sensitive sort would reverse.
        String orderBy = ProvinciaEntry.NOMBRE + " COLLATE NOCASE";
        Cursor cursor = db.db.query(ProvinciaEntry.TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);

        // An empty list, never null, is returned when the country has no provinces.
        if (cursor.moveToFirst()) {
            int POS_ID = cursor.getColumnIndex(ProvinciaEntry.ID);
            int POS_NOMBRE = cursor.getColumnIndex(ProvinciaEntry.NOMBRE);

            do {
                Provincia provincia = new Provincia();
                provincia.id = getString(cursor, POS_ID);
                provincia.nombre = getString(cursor, POS_NOMBRE);
                provincias.add(provincia);
            } while (cursor.moveToNext());

        }
        cursor.close();
        return provincias;
    }

    public void deleteProvincias(String idPais) {
        String selection = ProvinciaEntry.ID_PAIS + "=? COLLATE NOCASE";
        String[] selectionArgs = { idPais };
        db.db.delete(ProvinciaEntry.TABLE_NAME, selection, selectionArgs);
    }

}

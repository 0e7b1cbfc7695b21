/*
 * Maps the leccion table, the bottom level of the category, course and lesson tree, between rows
 * and Leccion objects. insertLecciones is reached from the course table while the tree is rebuilt,
 * and getLecciones is used by the course readers to fill each course. getLeccion and
 * updateLeccionViewed work on single lessons outside that tree walk. Boolean fields are stored as
 * 0 or 1 integers, and the attachments list is stored as text through the inherited setGson and
 * getGson, with a Gson TypeToken telling the reader which list type to rebuild. Rows are keyed by
 * lesson id and course id together, and that composite key shapes how each lookup behaves.
 */
package com.norreto.sos.core.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.norreto.sos.core.model.Attachment;
import com.norreto.sos.core.model.Leccion;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TbLeccion extends Tabla<DB> {
  private static final String TAG = "Leccion";

  /**
   * The primary key is the pair (id_leccion, id_curso), so the same lesson id can be stored once
   * under each of several courses. id_curso is required and refers to the curso table. viewed,
   * new_lesson, proof and acceso_libre hold booleans as 0 or 1, and attachments holds serialized
   * text.
   */
  public static final String CREATE_TABLE_LECCION =
    "CREATE TABLE IF NOT EXISTS " + LeccionEntry.TABLE_NAME + " ("
      + LeccionEntry.ID_LECCION + " integer, "
      + LeccionEntry.ID_CURSO + " integer REFERENCES " + TbCurso.CursoEntry.TABLE_NAME
      + "(" + TbCurso.CursoEntry.ID_CURSO + ") NOT NULL, "
      + LeccionEntry.NOMBRE_LECCION + " text, "
      + LeccionEntry.SUPPORT_CHANNEL + " text, "
      + LeccionEntry.VIEWED + " integer, "
      + LeccionEntry.NEW_LESSON + " integer, "
      + LeccionEntry.PROOF + " integer, "
      + LeccionEntry.VIDEO_URL + " text, "
      + LeccionEntry.ACCESO_LIBRE + " integer, "
      + LeccionEntry.DURACION + " text, "
      + LeccionEntry.DESCRIPCION_CORTA + " text, "
      + LeccionEntry.DESCRIPCION_LARGA + " text, "
      + LeccionEntry.MINIATURA_200X150 + " text, "
      + LeccionEntry.MINIATURA_295X166 + " text, "
      + LeccionEntry.MINIATURA_640X360 + " text, "
      + LeccionEntry.ORDEN + " integer, "
      + LeccionEntry.SHARE_LINK + " text, "
      + LeccionEntry.TYPE + " text, "
      + LeccionEntry.VIDEO_ID + " text, "
      + LeccionEntry.STREAMING_PROVIDER + " text, "
      + LeccionEntry.CHANNEL_NAME + " text, "
      + LeccionEntry.CHANNEL_AVATAR + " text, "
      + LeccionEntry.ATTACHMENTS + " text, "
      + "PRIMARY KEY (" + LeccionEntry.ID_LECCION + ", " + LeccionEntry.ID_CURSO + ") "
      + ")";

  public TbLeccion(DB db) {
    super(db, LeccionEntry.TABLE_NAME);
  }

  /**
   * Writes one course's lessons and returns true only if every row was written. An empty list
   * returns true, since 0 equals 0. Each failure is logged and the remaining lessons are still
   * tried.
   */
  public boolean insertLecciones(int id_curso, List<Leccion> lecciones) {
    int insertadas = 0;

    for (Leccion leccion : lecciones) {
      // This changes the caller's Leccion objects: their id_curso is set to the course being
      // inserted, so they match the stored rows afterwards.
      leccion.id_curso = id_curso;
      ContentValues values = new ContentValues();
      values.put(LeccionEntry.ID_LECCION, leccion.id_leccion);
      values.put(LeccionEntry.ID_CURSO, id_curso);
      values.put(LeccionEntry.NOMBRE_LECCION, leccion.nombre_leccion);
      values.put(LeccionEntry.SUPPORT_CHANNEL, leccion.support_channel);
      // Booleans are written as 1 or 0. The readers convert them back with > 0, so a stored 1
      // reads as true and 0 as false.
      values.put(LeccionEntry.VIEWED, leccion.viewed ? 1 : 0);
      values.put(LeccionEntry.NEW_LESSON, leccion.new_lesson ? 1 : 0);
      values.put(LeccionEntry.PROOF, leccion.proof ? 1 : 0);
      values.put(LeccionEntry.VIDEO_URL, leccion.video_url);
      values.put(LeccionEntry.VIDEO_ID, leccion.video_id);
      values.put(LeccionEntry.STREAMING_PROVIDER, leccion.streamingProvider);
      values.put(LeccionEntry.ACCESO_LIBRE, leccion.acceso_libre ? 1 : 0);
      values.put(LeccionEntry.DURACION, leccion.duracion);
      values.put(LeccionEntry.DESCRIPCION_CORTA, leccion.descripcion_corta);
      values.put(LeccionEntry.DESCRIPCION_LARGA, leccion.descripcion_larga);
      values.put(LeccionEntry.MINIATURA_200X150, leccion.miniatura_200x150);
      values.put(LeccionEntry.MINIATURA_295X166, leccion.miniatura_295x166);
      values.put(LeccionEntry.MINIATURA_640X360, leccion.miniatura_640x360);
      values.put(LeccionEntry.ORDEN, leccion.orden_leccion);
      values.put(LeccionEntry.SHARE_LINK, leccion.share_link);
      values.put(LeccionEntry.TYPE, leccion.lessonType);
      values.put(LeccionEntry.CHANNEL_NAME, leccion.channel_name);
      values.put(LeccionEntry.CHANNEL_AVATAR, leccion.channel_avatar);

      // The whole attachments list goes into a single text column through setGson.
      setGson(values, LeccionEntry.ATTACHMENTS, leccion.attachments);

      try {
        // replaceOrThrow overwrites a row only when both id_leccion and id_curso match.
        // Re-inserting a lesson under the same course replaces it, while the same lesson id under
        // another course becomes a separate row.
        if (db.db.replaceOrThrow(LeccionEntry.TABLE_NAME, null, values) >= 0) {
          insertadas++;
        } else {
          Log.e(TAG, "No se insertó la lección: " + leccion.id_leccion + ", curso: " + id_curso);
        }
      } catch (Exception e) {
        Log.e(TAG, "Error al insertar la lección: " + leccion.id_leccion + ", curso: " + id_curso, e);
      }
    }

    return insertadas == lecciones.size();
  }

  /**
   * Writes only the viewed flag of one lesson within one course and leaves the other columns
   * unchanged. Returns true only when exactly one row changed; a lesson not stored under that
   * course changes 0 rows and returns false.
   */
  public boolean updateLeccionViewed(int id_curso, Leccion leccion) {
    ContentValues values = new ContentValues();
    values.put(LeccionEntry.VIEWED, leccion.viewed ? 1 : 0);

    // Both key columns are matched because a lesson id alone can appear under several courses.
    // With the composite primary key, this limits the update to at most one row.
    String whereClause = LeccionEntry.ID_CURSO + " = ?"
      + " AND "
      + LeccionEntry.ID_LECCION + " = ?";
    String whereArgs[] = {Integer.toString(id_curso), Integer.toString(leccion.id_leccion)};

    int updatedRowsCount = db.db.update(LeccionEntry.TABLE_NAME, values, whereClause, whereArgs);
    // More than one updated row is logged as an error, and the method still returns false in that
    // case.
    if (updatedRowsCount > 1) {
      Log.e(TAG, "updateLeccionViewed: Mas de una lección ha sido actualizada!");
    }

    return updatedRowsCount == 1;
  }

  /**
   * Returns one course's lessons sorted by orden, or an empty list when there are none. The course
   * readers call it for each course they build.
   */
  public List<Leccion> getLecciones(int id_curso) {
    List<Leccion> lecciones = new ArrayList<>();

    String whereClause = LeccionEntry.ID_CURSO + " = ?";
    String whereArgs[] = {Integer.toString(id_curso)};

    Cursor c =
      db.db.query(LeccionEntry.TABLE_NAME, null, whereClause, whereArgs, null, null, LeccionEntry.ORDEN);
    if (c.moveToFirst()) {
      int id_leccion = c.getColumnIndex(LeccionEntry.ID_LECCION);
      int id_curso_col = c.getColumnIndex(LeccionEntry.ID_CURSO);
      int nombre_leccion = c.getColumnIndex(LeccionEntry.NOMBRE_LECCION);
      int support_channel = c.getColumnIndex(LeccionEntry.SUPPORT_CHANNEL);
      int viewed = c.getColumnIndex(LeccionEntry.VIEWED);
      int new_lesson = c.getColumnIndex(LeccionEntry.NEW_LESSON);
      int proof = c.getColumnIndex(LeccionEntry.PROOF);
      int video_url = c.getColumnIndex(LeccionEntry.VIDEO_URL);
      int video_id = c.getColumnIndex(LeccionEntry.VIDEO_ID);
      int streaming_provider = c.getColumnIndex(LeccionEntry.STREAMING_PROVIDER);
      int acceso_libre = c.getColumnIndex(LeccionEntry.ACCESO_LIBRE);
      int duracion = c.getColumnIndex(LeccionEntry.DURACION);
      int descripcion_corta = c.getColumnIndex(LeccionEntry.DESCRIPCION_CORTA);
      int descripcion_larga = c.getColumnIndex(LeccionEntry.DESCRIPCION_LARGA);
      int miniatura_200x150 = c.getColumnIndex(LeccionEntry.MINIATURA_200X150);
      int miniatura_295x166 = c.getColumnIndex(LeccionEntry.MINIATURA_295X166);
      int miniatura_640x360 = c.getColumnIndex(LeccionEntry.MINIATURA_640X360);
      int orden_leccion = c.getColumnIndex(LeccionEntry.ORDEN);
      int share_link = c.getColumnIndex(LeccionEntry.SHARE_LINK);
      int type = c.getColumnIndex(LeccionEntry.TYPE);
      int channel_name = c.getColumnIndex(LeccionEntry.CHANNEL_NAME);
      int channel_avatar = c.getColumnIndex(LeccionEntry.CHANNEL_AVATAR);
      int attachments = c.getColumnIndex(LeccionEntry.ATTACHMENTS);

      do {
        Leccion leccion = new Leccion();
        leccion.id_leccion = getInt(c, id_leccion);
        leccion.id_curso = getInt(c, id_curso_col);
        leccion.nombre_leccion = getString(c, nombre_leccion);
        leccion.support_channel = getString(c, support_channel);
        // Reverses the 1/0 encoding used by insertLecciones.
        leccion.viewed = getInt(c, viewed) > 0;
        leccion.new_lesson = getInt(c, new_lesson) > 0;
        leccion.proof = getInt(c, proof) > 0;
        leccion.video_url = getString(c, video_url);
        leccion.video_id = getString(c, video_id);
        leccion.streamingProvider = getString(c, streaming_provider);
        leccion.acceso_libre = getInt(c, acceso_libre) > 0;
        leccion.duracion = getString(c, duracion);
        leccion.descripcion_corta = getString(c, descripcion_corta);
        leccion.descripcion_larga = getString(c, descripcion_larga);
        leccion.miniatura_200x150 = getString(c, miniatura_200x150);
        leccion.miniatura_295x166 = getString(c, miniatura_295x166);
        leccion.miniatura_640x360 = getString(c, miniatura_640x360);
        leccion.orden_leccion = getInt(c, orden_leccion);
        leccion.share_link = getString(c, share_link);
        leccion.lessonType = getString(c, type);
        leccion.channel_name = getString(c, channel_name);
        leccion.channel_avatar = getString(c, channel_avatar);

        // The anonymous TypeToken subclass keeps the generic type ArrayList<Attachment>, which
        // Java otherwise erases. This lets getGson rebuild Attachment elements rather than an
        // untyped list, and the result is then cast to List<Attachment>.
        Type listType = new TypeToken<ArrayList<Attachment>>() {}.getType();
        leccion.attachments = (List<Attachment>) getGson(c, attachments, listType);

        lecciones.add(leccion);
      } while (c.moveToNext());
    }
    c.close();

    return lecciones;
  }

  /**
   * Looks a lesson up by id_leccion alone, which is not unique under the composite key. When the
   * id is stored under several courses, the orden sort plus the limit of one returns the row with
   * the lowest orden, and ties are resolved by SQLite. Returns null when no row matches.
   */
  public Leccion getLeccion(int id_leccion) {
    String whereClause = LeccionEntry.ID_LECCION + " = ?";
    String whereArgs[] = {Integer.toString(id_leccion)};

    Cursor c =
      db.db.query(LeccionEntry.TABLE_NAME, null, whereClause, whereArgs, null, null, LeccionEntry.ORDEN, "1");
    Leccion leccion = null;
    if (c.moveToFirst()) {
      // These locals carry a col_ prefix so that col_id_leccion does not clash with the parameter
      // id_leccion.
      int col_id_leccion = c.getColumnIndex(LeccionEntry.ID_LECCION);
      int col_id_curso = c.getColumnIndex(LeccionEntry.ID_CURSO);
      int col_nombre_leccion = c.getColumnIndex(LeccionEntry.NOMBRE_LECCION);
      int col_support_channel = c.getColumnIndex(LeccionEntry.SUPPORT_CHANNEL);
      int col_viewed = c.getColumnIndex(LeccionEntry.VIEWED);
      int col_new_lesson = c.getColumnIndex(LeccionEntry.NEW_LESSON);
      int col_proof = c.getColumnIndex(LeccionEntry.PROOF);
      int col_video_url = c.getColumnIndex(LeccionEntry.VIDEO_URL);
      int col_video_id = c.getColumnIndex(LeccionEntry.VIDEO_ID);
      int col_streaming_provider = c.getColumnIndex(LeccionEntry.STREAMING_PROVIDER);
      int col_acceso_libre = c.getColumnIndex(LeccionEntry.ACCESO_LIBRE);
      int col_duracion = c.getColumnIndex(LeccionEntry.DURACION);
      int col_descripcion_corta = c.getColumnIndex(LeccionEntry.DESCRIPCION_CORTA);
      int col_descripcion_larga = c.getColumnIndex(LeccionEntry.DESCRIPCION_LARGA);
      int col_miniatura_200x150 = c.getColumnIndex(LeccionEntry.MINIATURA_200X150);
      int col_miniatura_295x166 = c.getColumnIndex(LeccionEntry.MINIATURA_295X166);
      int col_miniatura_640x360 = c.getColumnIndex(LeccionEntry.MINIATURA_640X360);
      int col_orden_leccion = c.getColumnIndex(LeccionEntry.ORDEN);
      int share_link = c.getColumnIndex(LeccionEntry.SHARE_LINK);
      int type = c.getColumnIndex(LeccionEntry.TYPE);
      int channel_name = c.getColumnIndex(LeccionEntry.CHANNEL_NAME);
      int channel_avatar = c.getColumnIndex(LeccionEntry.CHANNEL_AVATAR);
      int attachments = c.getColumnIndex(LeccionEntry.ATTACHMENTS);

      leccion = new Leccion();
      leccion.id_leccion = getInt(c, col_id_leccion);
      leccion.id_curso = getInt(c, col_id_curso);
      leccion.nombre_leccion = getString(c, col_nombre_leccion);
      leccion.support_channel = getString(c, col_support_channel);
      leccion.viewed = getInt(c, col_viewed) > 0;
      leccion.new_lesson = getInt(c, col_new_lesson) > 0;
      leccion.proof = getInt(c, col_proof) > 0;
      leccion.video_url = getString(c, col_video_url);
      leccion.video_id = getString(c, col_video_id);
      leccion.streamingProvider = getString(c, col_streaming_provider);
      leccion.acceso_libre = getInt(c, col_acceso_libre) > 0;
      leccion.duracion = getString(c, col_duracion);
      leccion.descripcion_corta = getString(c, col_descripcion_corta);
      leccion.descripcion_larga = getString(c, col_descripcion_larga);
      leccion.miniatura_200x150 = getString(c, col_miniatura_200x150);
      leccion.miniatura_295x166 = getString(c, col_miniatura_295x166);
      leccion.miniatura_640x360 = getString(c, col_miniatura_640x360);
      leccion.orden_leccion = getInt(c, col_orden_leccion);
      leccion.share_link = getString(c, share_link);
      leccion.lessonType = getString(c, type);
      leccion.channel_name = getString(c, channel_name);
      leccion.channel_avatar = getString(c, channel_avatar);

      // Uses the same list type as getLecciones, so both readers deserialize attachments the same
      // way.
      Type listType = new TypeToken<ArrayList<Attachment>>() {}.getType();
      leccion.attachments = (List<Attachment>) getGson(c, attachments, listType);
    }
    c.close();

    return leccion;
  }

  /* Inner class that defines the table contents */
  public static final class LeccionEntry implements BaseColumns {
    public static final String TABLE_NAME = "leccion";

    public static final String ID_LECCION = "id_leccion";
    public static final String ID_CURSO = "id_curso";
    public static final String NOMBRE_LECCION = "nombre_leccion";
    public static final String SUPPORT_CHANNEL = "support_channel";
    public static final String VIEWED = "viewed";
    public static final String NEW_LESSON = "new_lesson";
    public static final String PROOF = "proof";
    public static final String VIDEO_URL = "video_url";
    public static final String VIDEO_ID = "video_id";
    public static final String STREAMING_PROVIDER = "streaming_provider";
    public static final String ACCESO_LIBRE = "acceso_libre";
    public static final String DURACION = "duracion";
    public static final String DESCRIPCION_CORTA = "descripcion_corta";
    public static final String DESCRIPCION_LARGA = "descripcion_larga";
    public static final String MINIATURA_200X150 = "miniatura_200x150";
    public static final String MINIATURA_295X166 = "miniatura_295x166";
    public static final String MINIATURA_640X360 = "miniatura_640x360";
    public static final String ORDEN = "orden";
    public static final String SHARE_LINK = "share_link";
    public static final String TYPE = "type";

    public static final String CHANNEL_NAME = "channel_name";
    public static final String CHANNEL_AVATAR = "channel_avatar";
    /**
     * Stores the serialized attachments list written by setGson; it is not a reference to another
     * table.
     */
    public static final String ATTACHMENTS = "attachments";

    //Never in Database
    public static final String ID = "id";
  }
}

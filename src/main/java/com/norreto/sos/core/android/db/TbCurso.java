/*
 * Maps the curso table, the middle level of the category, course and lesson tree, between rows and
 * Curso objects. insertCursos is called from the category table while it rebuilds the tree, so in
 * that path it runs inside setSilabus's transaction. It passes each course's lessons on to
 * db.leccion.insertLecciones. Both readers build Curso objects from cursor rows and then fill
 * their lessons through db.leccion.getLecciones, so reading a course always reads its lessons as
 * well.
 */
package com.norreto.sos.core.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.norreto.sos.core.model.Curso;

import java.util.ArrayList;
import java.util.List;

public class TbCurso extends Tabla<DB> {
  private static final String TAG = "Curso";

  /**
   * id_curso alone is the primary key, so a course id can be stored only once across all
   * categories. id_categoria is required and refers to the categoria table.
   */
  public static final String CREATE_TABLE_CURSO =
    "CREATE TABLE IF NOT EXISTS " + CursoEntry.TABLE_NAME + " ("
      + CursoEntry.ID_CURSO + " integer, "
      + CursoEntry.ID_CATEGORIA + " integer REFERENCES " + TbCategoria.CategoriaEntry.TABLE_NAME
      + "(" + TbCategoria.CategoriaEntry.ID_CATEGORIA + ") NOT NULL, "
      + CursoEntry.NOMBRE_CURSO + " text, "
      + CursoEntry.IMAGEN_CURSO + " text, "
      + CursoEntry.DESCRIPCION + " text, "
      + CursoEntry.ORDEN + " integer, "
      + CursoEntry.SERVICE_MAIN_DETAILS + " text, "
      + CursoEntry.SERVICE_FAQ + " text, "
      + CursoEntry.SERVICE_RULES_AND_REGULATION + " text, "
      + "PRIMARY KEY (" + CursoEntry.ID_CURSO + ") "
      + ")";

  public TbCurso(DB db) {
    super(db, CursoEntry.TABLE_NAME);
  }

  /**
   * Writes the given courses under id_categoria and returns true only when every course row and
   * all of its lessons were written. An empty list returns true, since 0 equals 0. The Curso
   * objects themselves are not modified; the category id only goes into the stored row.
   */
  public boolean insertCursos(int id_categoria, List<Curso> cursos) {
    int insertadas = 0;

    for (Curso curso : cursos) {
      ContentValues values = new ContentValues();
      values.put(CursoEntry.ID_CURSO, curso.id_curso);
      // The category id comes from the argument, not from curso.id_categoria, so the stored link
      // always follows the category currently being inserted.
      values.put(CursoEntry.ID_CATEGORIA, id_categoria);
      values.put(CursoEntry.NOMBRE_CURSO, curso.nombre_curso);
      values.put(CursoEntry.IMAGEN_CURSO, curso.imagen_curso);
      values.put(CursoEntry.DESCRIPCION, curso.descripcion);
      values.put(CursoEntry.ORDEN, curso.orden_curso);
      values.put(CursoEntry.SERVICE_MAIN_DETAILS, curso.service_main_details);
      values.put(CursoEntry.SERVICE_FAQ, curso.service_faq);
      values.put(CursoEntry.SERVICE_RULES_AND_REGULATION, curso.service_rules_and_regulation);

      try {
        // replaceOrThrow removes any existing row with the same id_curso before inserting. A
        // course id that appears twice, even under two categories, therefore ends up with the data
        // and category of the later one.
        if (db.db.replaceOrThrow(CursoEntry.TABLE_NAME, null, values) >= 0) {
          // Lessons are written only after the course row exists. A course counts as inserted only
          // if all of its lessons were inserted too.
          if (db.leccion.insertLecciones(curso.id_curso, curso.lecciones)) {
            insertadas++;
          }
        } else {
          Log.d(TAG, "No se insertó el curso: " + curso.id_curso);
        }
      } catch (Exception e) {
        // An exception from the row write or from the lesson insert is logged with the course id
        // and that course counts as failed. The remaining courses are still tried.
        Log.e(TAG, "Error al insertar el curso: " + curso.id_curso, e);
      }
    }

    return insertadas == cursos.size();
  }

  /**
   * Looks a course up by its primary key, so at most one row matches and the orden sort does not
   * change the result. Returns null when the id is not stored.
   */
  public Curso getCurso(int id) {
    String whereClause = CursoEntry.ID_CURSO + " = ?";
    String whereArgs[] = {Integer.toString(id)};

    Cursor c = db.db.query(CursoEntry.TABLE_NAME, null, whereClause, whereArgs, null, null, CursoEntry.ORDEN);
    Curso curso = null;
    if (c.moveToFirst()) {
      int id_curso = c.getColumnIndex(CursoEntry.ID_CURSO);
      int id_categoria = c.getColumnIndex(CursoEntry.ID_CATEGORIA);
      int nombre_curso = c.getColumnIndex(CursoEntry.NOMBRE_CURSO);
      int imagen_curso = c.getColumnIndex(CursoEntry.IMAGEN_CURSO);
      int descripcion = c.getColumnIndex(CursoEntry.DESCRIPCION);
      int orden_curso = c.getColumnIndex(CursoEntry.ORDEN);
      int service_main_details = c.getColumnIndex(CursoEntry.SERVICE_MAIN_DETAILS);
      int service_faq = c.getColumnIndex(CursoEntry.SERVICE_FAQ);
      int service_rules_and_regulation = c.getColumnIndex(CursoEntry.SERVICE_RULES_AND_REGULATION);


      curso = new Curso();
      curso.id_curso = getInt(c, id_curso);
      curso.id_categoria = getInt(c, id_categoria);
      curso.nombre_curso = getString(c, nombre_curso);
      curso.imagen_curso = getString(c, imagen_curso);
      curso.descripcion = getString(c, descripcion);
      curso.orden_curso = getInt(c, orden_curso);
      curso.service_main_details = getString(c, service_main_details);
      curso.service_faq = getString(c, service_faq);
      curso.service_rules_and_regulation = getString(c, service_rules_and_regulation);

      // Lessons are loaded with a second query keyed by this course's id.
      curso.lecciones = db.leccion.getLecciones(curso.id_curso);
    }
    c.close();

    return curso;
  }

  /**
   * Returns one category's courses sorted by orden, each with its lessons. An unknown or empty
   * category gives an empty list rather than null. Each course costs one extra query to load its
   * lessons.
   */
  public List<Curso> getCursos(int id_categoria) {
    List<Curso> cursos = new ArrayList<>();

    String whereClause = CursoEntry.ID_CATEGORIA + " = ?";
    String whereArgs[] = {Integer.toString(id_categoria)};

    Cursor c = db.db.query(CursoEntry.TABLE_NAME, null, whereClause, whereArgs, null, null, CursoEntry.ORDEN);
    if (c.moveToFirst()) {
      int id_curso = c.getColumnIndex(CursoEntry.ID_CURSO);
      // This local is named id_categoria_col because a local called id_categoria would clash with
      // the method parameter, which Java does not allow.
      int id_categoria_col = c.getColumnIndex(CursoEntry.ID_CATEGORIA);
      int nombre_curso = c.getColumnIndex(CursoEntry.NOMBRE_CURSO);
      int imagen_curso = c.getColumnIndex(CursoEntry.IMAGEN_CURSO);
      int descripcion = c.getColumnIndex(CursoEntry.DESCRIPCION);
      int orden_curso = c.getColumnIndex(CursoEntry.ORDEN);
      int service_main_details = c.getColumnIndex(CursoEntry.SERVICE_MAIN_DETAILS);
      int service_faq = c.getColumnIndex(CursoEntry.SERVICE_FAQ);
      int service_rules_and_regulation = c.getColumnIndex(CursoEntry.SERVICE_RULES_AND_REGULATION);

      do {
        Curso curso = new Curso();
        curso.id_curso = getInt(c, id_curso);
        curso.id_categoria = getInt(c, id_categoria_col);
        curso.nombre_curso = getString(c, nombre_curso);
        curso.imagen_curso = getString(c, imagen_curso);
        curso.descripcion = getString(c, descripcion);
        curso.orden_curso = getInt(c, orden_curso);
        curso.service_main_details = getString(c, service_main_details);
        curso.service_faq = getString(c, service_faq);
        curso.service_rules_and_regulation = getString(c, service_rules_and_regulation);

        curso.lecciones = db.leccion.getLecciones(curso.id_curso);

        cursos.add(curso);
      } while (c.moveToNext());
    }
    c.close();

    return cursos;
  }

  /* Inner class that defines the table contents */
  public static final class CursoEntry implements BaseColumns {
    public static final String TABLE_NAME = "curso";

    public static final String ID_CURSO = "id_curso";
    public static final String ID_CATEGORIA = "id_categoria";
    public static final String NOMBRE_CURSO = "nombre_curso";
    public static final String IMAGEN_CURSO = "imagen_curso";
    public static final String DESCRIPCION = "descripcion";
    public static final String ORDEN = "orden";
    public static final String SERVICE_MAIN_DETAILS = "service_main_details";
    public static final String SERVICE_FAQ = "service_faq";
    public static final String SERVICE_RULES_AND_REGULATION = "service_rules_and_regulation";
  }
}

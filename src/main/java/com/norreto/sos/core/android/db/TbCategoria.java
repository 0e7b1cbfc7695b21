/*
 * Maps the categoria table to Categoria objects and is the entry point for the whole category,
 * course and lesson tree. setSilabus replaces the stored tree inside one transaction: it writes
 * each category row and hands that category's course list to db.curso, which in turn hands each
 * course's lessons to db.leccion. getSilabus and getCategoria read in the other direction: they
 * build each category from a cursor row and then fill it through db.curso.getCursos, which also
 * loads the lessons. The DB object shared by all three tables supplies both the raw database
 * handle db.db and the sibling table helpers.
 */
package com.norreto.sos.core.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

import com.norreto.sos.core.android.utils.SOS;
import com.norreto.sos.core.model.Categoria;

import java.util.ArrayList;
import java.util.List;

public class TbCategoria extends Tabla<DB> {
  private static final String TAG = "Categoria";

  /**
   * id_categoria is the primary key, so two categories with the same id cannot both be stored. A
   * duplicate makes insertOrThrow in setSilabus throw, and the loop logs it and counts that
   * category as failed.
   */
  public static final String CREATE_TABLE_CATEGORIA =
    "CREATE TABLE IF NOT EXISTS " + CategoriaEntry.TABLE_NAME + " ("
      + CategoriaEntry.ID_CATEGORIA + " integer PRIMARY KEY, "
      + CategoriaEntry.NOMBRE_CATEGORIA + " text, "
      + CategoriaEntry.IMAGEN_CATEGORIA + " text, "
      + CategoriaEntry.DESCRIPCION + " text, "
      + CategoriaEntry.ORDEN + " integer, "
      + CategoriaEntry.UI_DESIGN + " text, "
      + CategoriaEntry.SUPPORT_CHANNEL + " text"
      + ")";

  public TbCategoria(DB db) {
    super(db, CategoriaEntry.TABLE_NAME);
  }

  /**
   * Replaces the stored tree with the given list and returns true only when every category and
   * every course and lesson beneath it was written. For example, with three categories where one
   * fails, the other two are kept and the method returns false. An empty list still runs the
   * deletes and returns true, since 0 equals 0.
   */
  public boolean setSilabus(List<Categoria> categorias) {
    int insertadas = 0;

    // The deletes and every insert below share one transaction on db.db.
    db.db.beginTransaction();

    // Primero borrar las categorías viejas (y todo lo que cuelga de ellas)
    db.db.delete(TbLeccion.LeccionEntry.TABLE_NAME, "", null);
    // Lessons are deleted first, then courses, then categories. This is the reverse of the
    // REFERENCES chain in the table schemas, so no parent is deleted while its child rows remain.
    db.db.delete(TbCurso.CursoEntry.TABLE_NAME, "", null);
    db.db.delete(CategoriaEntry.TABLE_NAME, "", null);

    for (Categoria categoria : categorias) {
      try {
        // Categoría
        ContentValues valuesCategoria = new ContentValues();
        valuesCategoria.put(CategoriaEntry.ID_CATEGORIA, categoria.id_categoria);
        valuesCategoria.put(CategoriaEntry.NOMBRE_CATEGORIA, categoria.nombre_categoria);
        valuesCategoria.put(CategoriaEntry.IMAGEN_CATEGORIA, categoria.imagen_categoria);
        valuesCategoria.put(CategoriaEntry.DESCRIPCION, categoria.descripcion);
        valuesCategoria.put(CategoriaEntry.ORDEN, categoria.orden_categoria);
        valuesCategoria.put(CategoriaEntry.UI_DESIGN, categoria.ui_design);
        valuesCategoria.put(CategoriaEntry.SUPPORT_CHANNEL, categoria.supportChannel);

        // The && short-circuits, so courses are written only when the category row went in. A
        // category counts as inserted only if insertCursos also reports that all its courses and
        // lessons succeeded.
        if (db.db.insertOrThrow(CategoriaEntry.TABLE_NAME, null, valuesCategoria) >= 0
            && db.curso.insertCursos(categoria.id_categoria, categoria.cursos)) {
          insertadas++;
        }
      } catch (Exception e) {
        // A failure for one category is logged with that category and the loop moves on to the
        // next one.
        SOS.logException(TAG, "Error categoria: " + categoria, e);
      }
    }
    // The transaction is marked successful whatever the per-category outcomes, so the categories
    // that did insert are committed and the failed ones are absent.
    db.db.setTransactionSuccessful();
    db.db.endTransaction();

    return insertadas == categorias.size();
  }

  /**
   * Counts category rows only, not courses or lessons.
   */
  public long countSilabus() {
    return DatabaseUtils.queryNumEntries(db.db, CategoriaEntry.TABLE_NAME);
  }

  public List<Categoria> getSilabus() {
    List<Categoria> categorias = new ArrayList<>();

    // Passing null for the column list selects every column. Rows come sorted by orden ascending,
    // which sets the order of the returned list.
    Cursor c = db.db.query(CategoriaEntry.TABLE_NAME, null, null, null, null, null, CategoriaEntry.ORDEN);
    if (c.moveToFirst()) {
      // Column indexes are looked up once per cursor rather than once per row, because they do not
      // change while iterating.
      int id_categoria = c.getColumnIndex(CategoriaEntry.ID_CATEGORIA);
      int nombre_categoria = c.getColumnIndex(CategoriaEntry.NOMBRE_CATEGORIA);
      int imagen_categoria = c.getColumnIndex(CategoriaEntry.IMAGEN_CATEGORIA);
      int descripcion = c.getColumnIndex(CategoriaEntry.DESCRIPCION);
      int orden_categoria = c.getColumnIndex(CategoriaEntry.ORDEN);
      int ui_design = c.getColumnIndex(CategoriaEntry.UI_DESIGN);
      int supportChannel = c.getColumnIndex(CategoriaEntry.SUPPORT_CHANNEL);

      do {
        Categoria categoria = new Categoria();
        categoria.id_categoria = getInt(c, id_categoria);
        categoria.nombre_categoria = getString(c, nombre_categoria);
        categoria.imagen_categoria = getString(c, imagen_categoria);
        categoria.descripcion = getString(c, descripcion);
        categoria.orden_categoria = getInt(c, orden_categoria);
        categoria.ui_design = getString(c, ui_design);
        categoria.supportChannel = getString(c, supportChannel);

        // Each category calls db.curso.getCursos, which queries its courses and then each course's
        // lessons, so the whole tree is read through nested queries.
        categoria.cursos = db.curso.getCursos(categoria.id_categoria);

        categorias.add(categoria);
      } while (c.moveToNext());
    }
    // An empty table skips the do-while loop, and the method returns an empty list rather than
    // null.
    c.close();

    return categorias;
  }

  /**
   * Returns the category with the given id together with its courses and lessons, or null when no
   * row matches. Because id_categoria is the primary key, at most one row can match and the orden
   * sort does not change the result.
   */
  public Categoria getCategoria(int id) {
    String whereClause = CategoriaEntry.ID_CATEGORIA + " = ?";
    String whereArgs[] = {Integer.toString(id)};

    Cursor c = db.db.query(CategoriaEntry.TABLE_NAME, null, whereClause, whereArgs, null, null, CategoriaEntry.ORDEN);
    Categoria categoria = null;
    if (c.moveToFirst()) {
      int id_categoria = c.getColumnIndex(CategoriaEntry.ID_CATEGORIA);
      int nombre_categoria = c.getColumnIndex(CategoriaEntry.NOMBRE_CATEGORIA);
      int imagen_categoria = c.getColumnIndex(CategoriaEntry.IMAGEN_CATEGORIA);
      int descripcion = c.getColumnIndex(CategoriaEntry.DESCRIPCION);
      int orden_categoria = c.getColumnIndex(CategoriaEntry.ORDEN);
      int ui_design = c.getColumnIndex(CategoriaEntry.UI_DESIGN);
      int supportChannel = c.getColumnIndex(CategoriaEntry.SUPPORT_CHANNEL);

      categoria = new Categoria();
      categoria.id_categoria = getInt(c, id_categoria);
      categoria.nombre_categoria = getString(c, nombre_categoria);
      categoria.imagen_categoria = getString(c, imagen_categoria);
      categoria.descripcion = getString(c, descripcion);
      categoria.orden_categoria = getInt(c, orden_categoria);
      categoria.ui_design = getString(c, ui_design);
      categoria.supportChannel = getString(c, supportChannel);

      categoria.cursos = db.curso.getCursos(categoria.id_categoria);
    }
    c.close();

    return categoria;
  }

  /* Inner class that defines the table contents */
  public static final class CategoriaEntry implements BaseColumns {
    public static final String TABLE_NAME = "categoria";

    public static final String ID_CATEGORIA = "id_categoria";
    public static final String NOMBRE_CATEGORIA = "nombre_categoria";
    public static final String IMAGEN_CATEGORIA = "imagen_categoria";
    public static final String DESCRIPCION = "descripcion";
    public static final String ORDEN = "orden";
    public static final String UI_DESIGN = "ui_design";
    public static final String SUPPORT_CHANNEL = "support_channel";
  }
}

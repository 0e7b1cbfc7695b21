/*
 * Keeps one static factory instance that setFactory can replace; getClass ignores its argument and
 * always yields LeccionActivity.
 */
package com.norreto.sswing.factory;

import com.norreto.sos.core.model.Leccion;
import com.norreto.sswing.activity.LeccionActivity;

@Deprecated
public class LeccionFactory {
  private static LeccionFactory leccionFactory = new LeccionFactory();

  private Class getClass(Leccion leccion) {
    return LeccionActivity.class;
  }

  public static void setFactory(LeccionFactory factory) {
    leccionFactory = factory;
  }
}

package com.norreto.sswing.fragment;

import android.support.v7.widget.RecyclerView;

public abstract class AbstractLeccionesFragment extends CategoriaFragment {

  /**
   * Devuelve la vista el primer curso mostrado en pantalla
   */
  public abstract RecyclerView.ViewHolder getFirstCursoView();
}

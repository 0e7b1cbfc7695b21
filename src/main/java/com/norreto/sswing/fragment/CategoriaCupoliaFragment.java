package com.norreto.sswing.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norreto.sos.core.android.db.DB;
import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.model.User;
import com.norreto.sswing.activity.DossierSuscripcionActivity;
import com.norreto.sswing.activity.LeccionActivity;
import com.norreto.sswing.adapter.CursosRecyclerViewAdapter;
import com.norreto.sswing.viewholder.CursoViewHolder;
import com.norreto.sswing.viewholder.LeccionViewHolder;
import com.sos.escolar.R;

import java.util.Collections;
import java.util.List;

/**
 * Fragmento con todos los cursos de una Categoria.
 * Los cursos se muestran en un RecyclerView.
 */
public class CategoriaCupoliaFragment extends AbstractLeccionesFragment implements LeccionViewHolder.OnLeccionClick {
  private static final String EXTRA_CATEGORIA = "categoria";
  private static final int REQUEST_CODE_PAGO = 1;
  private static final int REQUEST_CODE_LECCION = 2;

  RecyclerView mRecyclerView;
  private CursosRecyclerViewAdapter cursosAdapter;

  Categoria categoria;


  public CategoriaCupoliaFragment() {
    // Required empty public constructor
  }

  /**
   * Creación del fragmento.
   * @param categoria Categoria, los cursos que contiene la categoría se mostrarán en la vista.
   * @return A new instance of fragment CategoriaCupoliaFragment.
   */
  public static CategoriaCupoliaFragment newInstance(@NonNull Categoria categoria) {
    CategoriaCupoliaFragment fragment = new CategoriaCupoliaFragment();
    Bundle args = new Bundle();
    args.putSerializable(EXTRA_CATEGORIA, categoria);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    categoria = (Categoria) getArguments().getSerializable(EXTRA_CATEGORIA);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View fragment = inflater.inflate(R.layout.fragment_lecciones, container, false);

    return fragment;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Mostrar la categoría con los cursos.
    // Setup a recycler view
    cursosAdapter = new CursosRecyclerViewAdapter(Collections.emptyList());
    cursosAdapter.setOnLeccionClick(this);
    mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setAdapter(cursosAdapter);

    cargarCursos(categoria.cursos);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if ((requestCode == REQUEST_CODE_PAGO || requestCode == REQUEST_CODE_LECCION) && resultCode == Activity.RESULT_OK) {

      // Actualizar el modelo de Categoria
      DB db = DB.newInstance(getContext());
      categoria = db.categoria.getCategoria(categoria.id_categoria);
      cargarCursos(categoria.cursos);
      db.close();
    }
  }

  private void cargarCursos(List<Curso> cursos) {
    cursosAdapter.update(cursos);
    mRecyclerView.setAdapter(cursosAdapter);
  }

  /**
   * Inicia la Actividad de una Leccion sólo si el Usuario tiene permisos de acceso. En caso de
   * no tener permiso se muestra en pantalla la página de Pago con el Dossier Informativo.
   */
  @Override
  public void onLeccion(Curso curso, Leccion leccion) {
    final Context context = getContext();
    if (leccion.acceso_libre) {
      LeccionActivity.startForResult(this, categoria, curso, leccion, REQUEST_CODE_LECCION);
    } else {
      User me = DB.getAuthCookie(context).user;
      if (me.isPremium()) {
        LeccionActivity.startForResult(this, categoria, curso, leccion, REQUEST_CODE_LECCION);
      } else {
        // El usuario necesita pagar previamente, llevar a la Activity de Suscripción.
        Intent intent = new Intent(context, DossierSuscripcionActivity.class);
        startActivityForResult(intent, REQUEST_CODE_PAGO);
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder getFirstCursoView() {
    for (int i = 0; i < cursosAdapter.getItemCount(); i++) {
      RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
      if (holder instanceof CursoViewHolder) {
        return (CursoViewHolder) holder;
      }
    }
    return null;
  }

  @Override
  public boolean onBackPressed() {
    return true;
  }
}

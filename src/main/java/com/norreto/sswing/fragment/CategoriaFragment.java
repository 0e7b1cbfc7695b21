package com.norreto.sswing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.norreto.sswing.activity.MainActivity;

/**
 * Fragment implementado con la mínima funcionalidad para que la MainActivity actualice
 * la información del directorio de cursos o directamente en la pantalla de lecciones.
 */
public abstract class CategoriaFragment extends Fragment {
  private static final String TAG = "CategoriaFragment";


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (!(context instanceof MainActivity)) {
      throw new RuntimeException(context.toString() + " must implement MainActivity");
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Si el fragment es visible (significa que es el primer Fragment en la lista)
    if (getUserVisibleHint()) {
      MainActivity activity = getMainActivity();
      if (activity != null) {
        activity.setCurrentFragment(this);
      }
    }
  }

  public MainActivity getMainActivity() {
    MainActivity mainActivity = null;
    FragmentActivity activity = getActivity();
    if (activity != null) {
      mainActivity = (MainActivity) activity;
    }
    return mainActivity;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getUserVisibleHint()) {
      MainActivity activity = getMainActivity();
      if (activity != null) {
        activity.setCurrentFragment(this);
      }
    }
  }

  /**
   * Devolver true sólo si se consume el evento back (acción), como por ejemplo el caso
   * de un calendario mostrado multi meses.
   */
  public abstract boolean onBackPressed();

  @Override
  public void onDetach() {
    super.onDetach();
    Log.d(TAG, "onDetach");
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser) {
      // Update the place in main Activity
      MainActivity activity = getMainActivity();
      if (activity != null) {
        activity.setCurrentFragment(this);
      }
    }
  }
}

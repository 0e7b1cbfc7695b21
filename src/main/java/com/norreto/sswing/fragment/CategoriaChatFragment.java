package com.norreto.sswing.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norreto.sos.core.model.Categoria;

public class CategoriaChatFragment extends Fragment {

  /**
   * Use this factory method to create a new instance of
   * this fragment.
   *
   * @param categoria el objecto categoria (no se utiliza).
   * @return A new instance of fragment CategoriaChatFragment.
   */
  public static CategoriaChatFragment newInstance(Categoria categoria) {
    CategoriaChatFragment fragment = new CategoriaChatFragment();
    return fragment;
  }

  public CategoriaChatFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = new View(inflater.getContext());
    return view;
  }
}

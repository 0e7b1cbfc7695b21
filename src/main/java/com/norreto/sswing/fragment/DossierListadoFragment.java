package com.norreto.sswing.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.SubscriptionPaginator;
import com.norreto.sos.core.utils.CoreUtils;
import com.sos.escolar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementación de un Fragment perteneciente a las pantallas de información de la
 * actividad Dossier Suscripción.
 * <p/>
 * Muestra el contenido del paginador como un listado, una línea por elemento.
 */
public class DossierListadoFragment extends Fragment {
  private static final String TAG = "DossierListadoFragment";


  private LinearLayout layout;
  private static final String ARG_SUBSCRIPTION_PAGINATOR = "subscription_paginator";
  SubscriptionPaginator subscriptionPaginator;

  private int icono;
  private String[] contenido;

  private LinearLayout lyListado;
  private ImageView ivIcon;

  /**
   * Use this factory method to put into the fragment the needed content.
   *
   * @return A new instance of fragment DossierListadoFragment.
   */
  public static DossierListadoFragment newInstance(SubscriptionPaginator subscriptionPaginator) {
    DossierListadoFragment fragment = new DossierListadoFragment();
    Bundle args = new Bundle();
    args.putSerializable(ARG_SUBSCRIPTION_PAGINATOR, subscriptionPaginator);
    fragment.setArguments(args);

    return fragment;
  }

  public DossierListadoFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Attach the received parameters.

    Bundle args = getArguments();
    subscriptionPaginator = (SubscriptionPaginator) args.getSerializable(ARG_SUBSCRIPTION_PAGINATOR);

    String html = subscriptionPaginator.content;

    String str = AndroidUtils.clearHtml(html); // clean html
    String[] lst = str.split("\n");

    List<String> strToAdd = new ArrayList<String>();
    for(String s: Arrays.asList(lst)) {
      if (!CoreUtils.empty(s)) {
        strToAdd.add(s);
      }
    }


    contenido = strToAdd.toArray(new String[0]);
    icono = R.drawable.logo_sos_circle_name;


    Log.d(TAG, "contenido: " + Arrays.toString(contenido));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout to this fragment
    View view = inflater.inflate(R.layout.fragment_dossier_listado, container, false);

    layout = (LinearLayout) view.findViewById(R.id.dossier_layout);
    // Elements
    ivIcon = (ImageView) view.findViewById(R.id.dossier_icono);
    lyListado = (LinearLayout) view.findViewById(R.id.dossier_listado_lyLista);



    // Init the elements with the default/arguments values
    for (String lineaDescripcion : contenido) {
      TextView txView = new TextView(getContext());
      txView.setText(lineaDescripcion);

      txView.setCompoundDrawablePadding(AndroidUtils.dpToPixels(getContext(), 12));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        txView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_dossier_check, 0, 0, 0);
      }

      // Set the Layout parameters to the TextView
      ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ((LinearLayout.LayoutParams) params).bottomMargin = ((LinearLayout.LayoutParams) params).topMargin = AndroidUtils.dpToPixels(getContext(), 6);
      lyListado.addView(txView, params);
    }
    layout.invalidate();

    ivIcon.setImageResource(icono);
    ViewCompat.setElevation(view, 50);
    return view;
  }
}

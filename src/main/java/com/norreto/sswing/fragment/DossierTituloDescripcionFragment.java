/*
 * Shows one page of the subscription dossier as a title, a description and an icon. newInstance
 * stores a SubscriptionPaginator in the arguments, and onCreate reads it back; if it is absent,
 * onCreate falls back to separate icon, title and description arguments. onCreateView must run
 * after onCreate because it branches on the same null check. Fallback values are shown unchanged,
 * while paginator text is stripped of HTML and the icon comes from the page position, a remote URL
 * loaded with Glide, or the default logo.
 */
package com.norreto.sswing.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.SubscriptionPaginator;
import com.norreto.sos.core.utils.CoreUtils;
import com.sos.escolar.R;

/**
 * Implementación de un Fragment perteneciente a las pantallas de información de la
 * actividad Dossier Suscripción.
 * <p>
 * Muestra un título, una descripción y un icono.
 */
public class DossierTituloDescripcionFragment extends Fragment {

  private LinearLayout layout;
  private static final String ARG_SUBSCRIPTION_PAGINATOR = "subscription_paginator";
  private static final String ARG_ICONO = "icono";
  private static final String ARG_TITULO = "titulo";
  private static final String ARG_DESCRIPCION = "descripcion";
  SubscriptionPaginator subscriptionPaginator;

  /**
   * Resource id set only on the fallback path; with a paginator it stays 0 and is not read.
   */
  private int icono;
  /**
   * Both text fields are filled only on the fallback path and stay null when a paginator is
   * present.
   */
  public String titulo;
  public String descripcion;

  private TextView txTitulo;
  private TextView txMensaje;
  private ImageView ivIcon;

  /**
   * Use this factory method to put into the fragment the needed content.
   *
   * @return A new instance of fragment DossierTituloDescripcionFragment.
   */
  public static DossierTituloDescripcionFragment newInstance(SubscriptionPaginator subscriptionPaginator) {
    DossierTituloDescripcionFragment fragment = new DossierTituloDescripcionFragment();
    Bundle args = new Bundle();
    args.putSerializable(ARG_SUBSCRIPTION_PAGINATOR, subscriptionPaginator);
    fragment.setArguments(args);
    return fragment;
  }

  public DossierTituloDescripcionFragment() {
    // Required empty public constructor
  }

  /**
   * Maps the page position to a bundled drawable: 1 to 4 pick icono_dossier_2 to icono_dossier_5,
   * so position 3 gives icono_dossier_4. Every other value, including 0, returns -1, which
   * onCreateView reads as no bundled icon. Needs subscriptionPaginator set by onCreate first.
   */
  public int getIconoPosicion() {
    int iconId = -1;
    switch (subscriptionPaginator.pagePosition) {
      default:
        break;
      case 1:
        iconId = R.drawable.icono_dossier_2;
        break;
      case 2:
        iconId = R.drawable.icono_dossier_3;
        break;
      case 3:
        iconId = R.drawable.icono_dossier_4;
        break;
      case 4:
        iconId = R.drawable.icono_dossier_5;
        break;
    }
    return iconId;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Attach the received parameters.
    Bundle args = getArguments();
    // Null when the fragment was built without this key, which selects the fallback below.
    subscriptionPaginator = (SubscriptionPaginator) args.getSerializable(ARG_SUBSCRIPTION_PAGINATOR);

    // A missing key leaves getInt at 0 and getString at null, so an incomplete fallback yields an
    // icon id of 0 and null text.
    if (subscriptionPaginator == null) {
      // Old support: values passed as separate arguments
      icono = args.getInt(ARG_ICONO);
      titulo = args.getString(ARG_TITULO);
      descripcion = args.getString(ARG_DESCRIPCION);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout to this fragment
    View view = inflater.inflate(R.layout.fragment_dossier_titulo_descripcion, container, false);

    layout = (LinearLayout) view.findViewById(R.id.dossier_layout);
    // Elements
    txTitulo = (TextView) view.findViewById(R.id.dossier_titulo);
    txMensaje = (TextView) view.findViewById(R.id.dossier_descripcion);
    ivIcon = (ImageView) view.findViewById(R.id.dossier_icono);

    // Init the elements with the default/arguments values
    if (subscriptionPaginator == null) {
      txTitulo.setText(titulo);
      txMensaje.setText(descripcion);

      ivIcon.setImageResource(icono);
      layout.invalidate();
    } else {
      // Update UI by SubscriptionPaginator
      txTitulo.setText(CoreUtils.empty(subscriptionPaginator.title) ? "" : AndroidUtils.clearHtml(subscriptionPaginator.title, true));
      // An empty title or content is shown as an empty string instead of going through clearHtml;
      // the title call passes an extra true flag that the content call does not.
      txMensaje.setText(CoreUtils.empty(subscriptionPaginator.content) ? "" : AndroidUtils.clearHtml(subscriptionPaginator.content));

      int iconId = getIconoPosicion();

      // A bundled icon takes priority over the paginator's icon URL; with -1 from getIconoPosicion
      // the URL is tried, then the logo.
      if (iconId > 0) {
        ivIcon.setImageResource(iconId);
        layout.invalidate();
      } else if (!CoreUtils.empty(subscriptionPaginator.icon)) {
        // Use Glide to download Image.
        RequestListener<Drawable> glideRListener = new RequestListener<Drawable>() {
          // Both callbacks return false, so Glide still places the loaded drawable, or
          // default_image on failure, into ivIcon; they only request a redraw of the layout.
          @Override
          public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            layout.invalidate();
            return false;
          }

          @Override
          public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            layout.invalidate();
            return false;
          }
        };

        // Show the default image in case of load error
        GlideApp.with(ivIcon)
                .load(subscriptionPaginator.icon)
                .error(R.drawable.default_image)
                .listener(glideRListener).into(ivIcon);
      } else {
        // Use the "SOS bubble name" as the default image
        ivIcon.setImageResource(R.drawable.logo_sos_circle_name);
        // Redraw after the logo fallback, used when there is neither a bundled icon nor an icon
        // URL.
        layout.invalidate();
      }
    }

    // Raises the page root by 50 pixels of elevation so it casts a shadow; ViewCompat ignores this
    // on platform versions without elevation.
    ViewCompat.setElevation(view, 50);
    return view;
  }



}

/*
 * Shows one lesson passed in its arguments as a Serializable: its name, its duration and a
 * description rendered from HTML. The long description is shown, or the short one when
 * CoreUtils.empty reports the long one empty.
 */
package com.norreto.sos.core.android.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norreto.sos.core.android.R;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.utils.CoreUtils;

/**
 * Shows a lesson's content: its name, duration and long description.
 */
public class LeccionFragment extends Fragment {
    private static final String ARG_LECCION = "leccion";

    /**
     * Passing the lesson as an argument lets the framework restore it when the fragment is
     * recreated.
     */
    public static LeccionFragment newInstance(Leccion leccion) {
        LeccionFragment fragment = new LeccionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LECCION, leccion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leccion, container, false);
        // Needs the arguments set by newInstance; a fragment built any other way has none and
        // fails here.
        Leccion leccion = (Leccion) getArguments().getSerializable(ARG_LECCION);
        ((TextView) view.findViewById(R.id.leccion_nombre)).setText(leccion.nombre_leccion);
        ((TextView) view.findViewById(R.id.leccion_duracion)).setText(CoreUtils.safeString(leccion.duracion));
        String descripcion = CoreUtils.empty(leccion.descripcion_larga) ? leccion.descripcion_corta : leccion.descripcion_larga;
        ((TextView) view.findViewById(R.id.leccion_descripcion)).setText(AndroidUtils.fromHtml(CoreUtils.safeString(descripcion)));
        return view;
    }
}

/*
 * Adds a school section to the common profile screen. createRelevanteView inflates the course
 * spinner and five subject checkboxes plus a text field. mostrarDatos fills them from the user's
 * datos_perfil map. getMetaVars reads them back into a map under the same DATO_PERFIL keys. The
 * course is stored as the spinner position, where position 0 means none chosen. Each getMetaVars
 * call also logs an analytics event for the chosen course.
 */
package com.norreto.sswing.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.adapter.SpinnerHintAdapter;
import com.norreto.sswing.common.CommonPerfilActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sos.escolar.R;

import java.util.HashMap;
import java.util.Map;

public class PerfilActivity extends CommonPerfilActivity
{
    private static final String TAG = "PerfilActivity";

    /**
     * Keys into User.datos_perfil. The same keys are used both when reading in mostrarDatos and
     * when writing in getMetaVars.
     */
    public static final String DATO_PERFIL_SCOLAR_COURSE = "scolar_course";
    public static final String DATO_PERFIL_AREAS_OF_INTEREST_MATH = "areas_of_interest-math";
    public static final String DATO_PERFIL_AREAS_OF_INTEREST_PHYSICS = "areas_of_interest-physics";
    public static final String DATO_PERFIL_AREAS_OF_INTEREST_CHEMISTRY = "areas_of_interest-chemistry";
    public static final String DATO_PERFIL_AREAS_OF_INTEREST_ENGLISH = "areas_of_interest-english";
    public static final String DATO_PERFIL_AREAS_OF_INTEREST_FRENCH = "areas_of_interest-french";
    public static final String DATO_PERFIL_AREAS_OF_INTEREST_OTHERS = "areas_of_interest_others";


    private Spinner spCurso;

    private SpinnerHintAdapter cursosAdapter;
    private CheckBox chMath;
    private CheckBox chPhysics;
    private CheckBox chChemistry;
    private CheckBox chEnglish;
    private CheckBox chFrench;
    private TextView txOthers;

    @Override
    protected View createRelevanteView()
    {
        // The inflated view is returned to the base class, which decides where it goes. The widget
        // fields are only valid after this call.
        View view = getLayoutInflater().inflate(R.layout.view_perfil_escolar, null);

        String[] cursos = getResources().getStringArray(R.array.cursos);

        cursosAdapter = new SpinnerHintAdapter<>(this, cursos);

        spCurso = (Spinner) view.findViewById(R.id.act_perfil_spCurso);
        spCurso.setAdapter(cursosAdapter);

        chMath = (CheckBox) view.findViewById(R.id.perfil_area_interest_math);
        chPhysics = (CheckBox) view.findViewById(R.id.perfil_area_interest_physics);
        chChemistry = (CheckBox) view.findViewById(R.id.perfil_area_interest_chemistry);
        chEnglish = (CheckBox) view.findViewById(R.id.perfil_area_interest_english);
        chFrench = (CheckBox) view.findViewById(R.id.perfil_area_interest_french);
        txOthers = (TextView) view.findViewById(R.id.perfil_area_interest_others);

        return view;
    }

    @Override
    protected void mostrarDatos()
    {
        User user = authCookie.user;

        // Resets to position 0 first so a missing or empty course never leaves an old selection
        // showing.
        spCurso.setSelection(0);

        // With no profile map, only the course is reset. The checkboxes and text keep whatever
        // they showed before.
        if(user.datos_perfil != null)
        {

            // Establecer curso
            String valor = user.datos_perfil.get(DATO_PERFIL_SCOLAR_COURSE);
            if (!CoreUtils.empty(valor))
            {
                // The stored course must be a decimal spinner index; Integer.parseInt throws on
                // anything else. For example, "3" selects the fourth entry.
                int sel = Integer.parseInt(valor);
                spCurso.setSelection(sel);
            }


            // getMetaVars writes these values as the strings "true" or "false".
            chMath.setChecked(CoreUtils.isTrue(user.datos_perfil.get(DATO_PERFIL_AREAS_OF_INTEREST_MATH)));
            chPhysics.setChecked(CoreUtils.isTrue(user.datos_perfil.get(DATO_PERFIL_AREAS_OF_INTEREST_PHYSICS)));
            chChemistry.setChecked(CoreUtils.isTrue(user.datos_perfil.get(DATO_PERFIL_AREAS_OF_INTEREST_CHEMISTRY)));
            chEnglish.setChecked(CoreUtils.isTrue(user.datos_perfil.get(DATO_PERFIL_AREAS_OF_INTEREST_ENGLISH)));
            chFrench.setChecked(CoreUtils.isTrue(user.datos_perfil.get(DATO_PERFIL_AREAS_OF_INTEREST_FRENCH)));
            txOthers.setText(user.datos_perfil.get(DATO_PERFIL_AREAS_OF_INTEREST_OTHERS));
        }
    }

    @Override
    protected boolean checkValid()
    {
        return false;
    }

    @Override
    protected Map<String, String> getMetaVars()
    {
        int selCurso = spCurso.getSelectedItemPosition();
        // Position 0 is stored as null so no course is saved. For example, position 3 is stored as
        // "3".
        String scolar_course = selCurso > 0 ? Integer.toString(selCurso) : null;

        String areas_of_interest_math = Boolean.toString(chMath.isChecked());
        String areas_of_interest_physics = Boolean.toString(chPhysics.isChecked());
        String areas_of_interest_chemistry = Boolean.toString(chChemistry.isChecked());
        String areas_of_interest_english = Boolean.toString(chEnglish.isChecked());
        String areas_of_interest_french = Boolean.toString(chFrench.isChecked());
        // Checkbox values are written with Boolean.toString, so a box is saved as "true" when
        // checked and "false" otherwise.
        String areas_of_interest_others = txOthers.getText().toString();


        Map<String, String> datosPerfil = new HashMap<>();
        datosPerfil.put(DATO_PERFIL_SCOLAR_COURSE, scolar_course);
        datosPerfil.put(DATO_PERFIL_AREAS_OF_INTEREST_MATH, areas_of_interest_math);
        datosPerfil.put(DATO_PERFIL_AREAS_OF_INTEREST_PHYSICS, areas_of_interest_physics);
        datosPerfil.put(DATO_PERFIL_AREAS_OF_INTEREST_CHEMISTRY, areas_of_interest_chemistry);
        datosPerfil.put(DATO_PERFIL_AREAS_OF_INTEREST_ENGLISH, areas_of_interest_english);
        datosPerfil.put(DATO_PERFIL_AREAS_OF_INTEREST_FRENCH, areas_of_interest_french);
        datosPerfil.put(DATO_PERFIL_AREAS_OF_INTEREST_OTHERS, areas_of_interest_others);


        // Fires on every call, so each save logs the course again. Nothing is sent for position 0.
        sendLevelCourseEvent(this, selCurso);

        return datosPerfil;
    }










    /**
     * Maps a course position to an analytics event name by array index. Positions 0 and below
     * return without logging. For example, position 5 logs "level_1_bach". Positions from 11
     * upward have no entry, so an exception is reported to Crashlytics instead of an event.
     */
    public static void sendLevelCourseEvent(Context context, int selCurso)
    {
        if (selCurso <= 0)
            return;

        // Index 0 is only a placeholder, because the guard above never lets position 0 reach the
        // lookup.
        String[] events = new String[]{
                "",
                "level_1_eso",
                "level_2_eso",
                "level_3_eso",
                "level_4_eso",
                "level_1_bach",
                "level_2_bach",
                "level_others",
                "level_fp",
                "level_grado_medio",
                "level_grado_superior"
        };

        if (selCurso < events.length)
        {
            String event = events[selCurso];

            Bundle params = new Bundle();
            FirebaseAnalytics.getInstance(context).logEvent(event, params);
        } else
        {
            Crashlytics.logException(new RuntimeException("No se pudo seleccionar el evento para el curso: " + selCurso));
        }
    }
}

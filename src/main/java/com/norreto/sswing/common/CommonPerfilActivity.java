/*
 * Shows the signed-in user's profile for editing and saves it to the backend. onCreate lays out
 * the screen, fills the name and surnames from the user's profile map, adds the subclass's own
 * view and then has the subclass fill it. guardar checks the name and the subclass's view, merges
 * the subclass's values with the name and surnames, and sends them on a background task. On
 * success it reloads the cookie and sets RESULT_OK, but the screen stays open.
 */
package com.norreto.sswing.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.norreto.sos.core.Resultado;
import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.User;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.Procesos;
import com.sos.escolar.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The profile: the name and surnames, and the data that matters to each app (its relevant view).
 * Saving sends them to the backend.
 */
public abstract class CommonPerfilActivity extends SOSActivity {
    private EditText txNombre;
    private EditText txApellidos;

    /** The view of the app's own profile data. */
    protected abstract View createRelevanteView();

    /** Shows the user's data in the relevant view. */
    protected abstract void mostrarDatos();

    /** True when the relevant view has an error and nothing is to be saved. */
    protected abstract boolean checkValid();

    /** The relevant view's values, by profile key. */
    protected abstract Map<String, String> getMetaVars();

    @Override
    protected String getTag() {
        // Uses the runtime subclass's simple name, so each concrete profile screen logs under its
        // own name.
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        txNombre = findViewById(R.id.act_perfil_nombre);
        txApellidos = findViewById(R.id.act_perfil_apellidos);
        ((ViewGroup) findViewById(R.id.act_perfil_lyRelevante)).addView(createRelevanteView());
        findViewById(R.id.act_perfil_btGuardar).setOnClickListener(v -> guardar());
        User user = authCookie.user;
        // With no profile map, both fields stay empty and only mostrarDatos fills anything.
        if (user.datos_perfil != null) {
            txNombre.setText(user.datos_perfil.get(User.DATO_PERFIL_NOMBRE));
            txApellidos.setText(user.datos_perfil.get(User.DATO_PERFIL_APELLIDOS));
        }
        mostrarDatos();
    }

    private void guardar() {
        // Trimmed first, so a name of only spaces counts as empty and gets the required-field
        // error.
        String nombre = txNombre.getText().toString().trim();
        if (CoreUtils.empty(nombre)) {
            txNombre.setError(getString(R.string.error_field_required));
            return;
        }
        // A true result means an error, so nothing is sent; the subclass shows its own error
        // message.
        if (checkValid()) {
            return;
        }
        // Copied into a new map so the puts below leave the subclass's map untouched. The name and
        // surnames overwrite any values the subclass gave for those same keys.
        final Map<String, String> params = new HashMap<>(getMetaVars());
        params.put(User.DATO_PERFIL_NOMBRE, nombre);
        params.put(User.DATO_PERFIL_APELLIDOS, txApellidos.getText().toString().trim());
        new AsyncTask<Void, Void, Resultado<Boolean>>() {
            @Override
            protected Resultado<Boolean> doInBackground(Void... voids) {
                return Procesos.updateProfileData(CommonPerfilActivity.this, params);
            }

            @Override
            protected void onPostExecute(Resultado<Boolean> resultado) {
                if (resultado.getExito()) {
                    reloadAuthCookie();
                    Toast.makeText(CommonPerfilActivity.this, R.string.perfil_guardado, Toast.LENGTH_SHORT).show();
                    // Marks the result for the caller without finishing the activity.
                    setResult(RESULT_OK);
                } else {
                    AndroidUtils.mostrarError(CommonPerfilActivity.this, resultado.msgError);
                }
            }
        }.execute();
    }
}

/*
 * Builds the settings screen as a set of rows, each inflated from one item layout with an icon, a
 * text and a click action. Rows appear in the order addItem is called.
 */
package com.norreto.sswing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.norreto.sos.core.android.activity.SOSActivity;
import com.norreto.sswing.CommonSOSApp;
import com.norreto.sswing.viewholder.ConfiguracionItem;
import com.sos.escolar.R;

/**
 * The settings: the plans, the payment method, the profile and the log-out.
 */
public class ConfiguracionActivity extends SOSActivity {
    private static final String TAG = "ConfiguracionActivity";
    private static final int REQUEST_CODE_PLANES = 1;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion);
        ViewGroup items = findViewById(R.id.act_conf_lyItems);
        // Decided at click time: a user who already has a paid subscription opens the plans to
        // change it, otherwise to activate one.
        addItem(items, R.drawable.ic_menu_configuracion, R.string.conf_planes, v -> PlanesActivity.startForResult(this,
                authCookie.user.existsPaySuscription() ? PlanesActivity.Modo.CAMBIAR_PLAN : PlanesActivity.Modo.ACTIVAR_SUSCRIPCION,
                REQUEST_CODE_PLANES));
        addItem(items, R.drawable.ic_card_unknown, R.string.conf_metodo_pago, v -> startActivity(new Intent(this, MetodoPagoActivity.class)));
        addItem(items, R.drawable.default_image, R.string.conf_perfil, v -> startActivity(new Intent(this, PerfilActivity.class)));
        // Order matters: the session is cleared first, then the login screen starts, then
        // finishAffinity closes this activity and those below it in the task.
        addItem(items, R.drawable.ic_dialog_alerta, R.string.conf_cerrar_sesion, v -> {
            CommonSOSApp.cerrarSesion(this);
            ((CommonSOSApp) getApplication()).startLogin(this, true);
            finishAffinity();
        });
    }

    private void addItem(ViewGroup items, int icon, int text, View.OnClickListener onClick) {
        // Inflated with attachToRoot false so the layout params come from items, while the row is
        // added explicitly once it is set up.
        View view = getLayoutInflater().inflate(R.layout.item_configuracion, items, false);
        ConfiguracionItem item = new ConfiguracionItem(view);
        item.setLeftImage(icon);
        item.setText(text);
        view.setOnClickListener(onClick);
        items.addView(view);
    }
}

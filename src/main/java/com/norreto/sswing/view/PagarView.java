/*
 * Binds a plan's pay button and shows the plan's price.
 */
package com.norreto.sswing.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.sos.escolar.R;

/**
 * The pay button of a plan, with the plan's price.
 */
public class PagarView {
    public final Button btPagar;
    private final TextView precio;

    public PagarView(View view) {
        btPagar = view.findViewById(R.id.act_tarjeta_btPagar);
        precio = view.findViewById(R.id.act_pago_btPrecio);
    }

    public void update(TipoSuscripcion tipoSuscripcion) {
        // The price description is HTML, so it is rendered as styled text, not as raw tags.
        precio.setText(AndroidUtils.fromHtml(tipoSuscripcion.getPrecioDescripcionHtml()));
    }
}

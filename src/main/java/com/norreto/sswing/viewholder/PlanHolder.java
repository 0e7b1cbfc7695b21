/*
 * Shows one subscription plan in a list row: the constructor looks up the title, price and savings
 * text views once, and update fills them from a TipoSuscripcion. A highlighted plan gets a bold
 * title and never shows a savings line.
 */
package com.norreto.sswing.viewholder;

import android.view.View;
import android.widget.TextView;

import com.norreto.sos.core.android.utils.AndroidUtils;
import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sos.core.utils.CoreUtils;
import com.sos.escolar.R;

public class PlanHolder {

    private View itemView;
    private TextView txTitulo;
    private TextView txPrecio;
    private TextView txAhorras;

    public PlanHolder(View itemView) {
        this.itemView = itemView;
        txTitulo = (TextView) itemView.findViewById(R.id.list_item_plan_titulo);
        txPrecio = (TextView) itemView.findViewById(R.id.list_item_plan_precio);
        txAhorras = (TextView) itemView.findViewById(R.id.list_item_plan_ahorras);
    }

    public void update(TipoSuscripcion tipoSuscripcion, boolean destacado) {
        String descripcion = CoreUtils.safeString(tipoSuscripcion.descripcion);
        if (destacado) {
            txTitulo.setText(AndroidUtils.fromHtml("<b>"+ descripcion +"</b>"));
        } else {
            txTitulo.setText(descripcion);
        }
        // A null price clears the text, so a view that is updated again does not keep the previous
        // plan's price.
        if (tipoSuscripcion.precio == null) {
            txPrecio.setText("");
        } else {
            txPrecio.setText(AndroidUtils.fromHtml(tipoSuscripcion.getPrecioDescripcionHtml()));
        }
        // The savings view may be absent from the layout, so it is null-checked before use.
        if (txAhorras != null) {
            if (!destacado && tipoSuscripcion.save != null) {
                // save is shown divided by 100 and followed by htmlEntity; the string goes through
                // fromHtml so the entity renders as its character.
                String s = "Ahorras " + (tipoSuscripcion.save / 100) + " " + tipoSuscripcion.htmlEntity;
                txAhorras.setText(AndroidUtils.fromHtml(s));
            } else {
                txAhorras.setText("");
            }
        }
    }
}

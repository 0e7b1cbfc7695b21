/*
 * Wraps a settings row view. It caches the row's left icon, text and right icon, and registers
 * itself as the row's click listener. Callers set the left image and the text by resource id or as
 * a plain string.
 */
package com.norreto.sswing.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sos.escolar.R;

public class ConfiguracionItem  implements View.OnClickListener {

    public final ImageView item_conf_leftIV;
    private final TextView item_conf_tv;
    private final ImageView item_conf_rightIV;
    public final View convertView;

    public ConfiguracionItem(View convertView) {

        this.convertView = convertView;
        convertView.setOnClickListener(this);

        item_conf_leftIV = (ImageView) convertView.findViewById(R.id.item_conf_leftIV);
        item_conf_tv = (TextView) convertView.findViewById(R.id.item_conf_tv);
        item_conf_rightIV = (ImageView) convertView.findViewById(R.id.item_conf_rightIV);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Takes a drawable resource id for the left icon.
     */
    public void setLeftImage(int imageId) {
        item_conf_leftIV.setImageResource(imageId);
    }

    /**
     * Takes a string resource id; the String overload below sets literal text instead.
     */
    public void setText(int resId) {
        item_conf_tv.setText(resId);
    }

    public void setText(String texto) {
        item_conf_tv.setText(texto);
    }
}

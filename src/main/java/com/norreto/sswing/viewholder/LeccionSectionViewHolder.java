/*
 * Child row of the expandable course list that shows only a lesson's name. update keeps the Curso
 * and Leccion with the row and sets the name text, so leccion must not be null.
 */
package com.norreto.sswing.viewholder;

import android.view.View;
import android.widget.TextView;

import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.sos.escolar.R;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

public class LeccionSectionViewHolder extends ChildViewHolder {

    private Leccion leccion;
    private Curso curso;
    private TextView txNombreLeccion;

    public LeccionSectionViewHolder(View itemView) {
        super(itemView);

        txNombreLeccion = (TextView) itemView.findViewById(R.id.list_item_leccion_txTitulo);
    }

    public void update(Curso curso, Leccion leccion, boolean free) {
        this.curso = curso;
        this.leccion = leccion;
        txNombreLeccion.setText(leccion.nombre_leccion);
    }
}

/*
 * Child row of the expandable course list for one lesson. update stores the Curso and Leccion and
 * shows the name, a lock unless the lesson or the caller marks it free, the viewed, proof and new
 * badges, a thumbnail and an optional channel avatar. A tap passes the stored course and lesson to
 * the optional OnLeccionClick callback, so update must run before any click.
 */
package com.norreto.sswing.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sos.core.utils.CoreUtils;
import com.sos.escolar.R;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

public class LeccionViewHolder extends ChildViewHolder implements View.OnClickListener{

    private ImageView image;
    private TextView txNombreLeccion;
    private ImageView avatarIV;
    private View iconViewed;
    private View iconProof;
    private TextView iconNew;
    private ImageView imgCandado;
    public Leccion leccion;
    public Curso curso;

    private OnLeccionClick onLeccionClick;

    /**
     * Receives the course and lesson of the tapped row; CursoViewHolder also uses it to open a
     * course's first lesson.
     */
    public interface OnLeccionClick {

        void onLeccion(Curso curso, Leccion leccion);
    }

    public LeccionViewHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(this);

        txNombreLeccion = (TextView) itemView.findViewById(R.id.list_item_leccion_txTitulo);
        iconViewed = itemView.findViewById(R.id.list_item_leccion_iconViewed);
        iconProof = itemView.findViewById(R.id.list_item_leccion_iconProof);
        iconNew = (TextView) itemView.findViewById(R.id.list_item_leccion_iconNew);
        image = (ImageView) itemView.findViewById(R.id.list_item_expandable_media_child_image);
        avatarIV = (ImageView) itemView.findViewById(R.id.list_item_leccion_avatarIV);

        imgCandado = (ImageView) itemView.findViewById(R.id.list_item_expandable_media_child_candado);
    }

    public void update(Curso curso, Leccion leccion, boolean free) {
        this.curso = curso;
        this.leccion = leccion;
        txNombreLeccion.setText(leccion.nombre_leccion);

        // Either flag unlocks the row: a lesson with acceso_libre false still shows no lock when
        // free is true.
        if(leccion.acceso_libre || free) {
            imgCandado.setVisibility(View.GONE);
        } else {
            imgCandado.setVisibility(View.VISIBLE);
        }

        // INVISIBLE keeps each badge's space, so the other badges stay in place.
        iconViewed.setVisibility(leccion.viewed?View.VISIBLE:View.INVISIBLE);
        iconProof.setVisibility(leccion.proof?View.VISIBLE:View.INVISIBLE);
        iconNew.setVisibility(leccion.new_lesson?View.VISIBLE:View.INVISIBLE);

        String miniatura = leccion.getMiniatura();
        // A missing thumbnail uses the shared default URL from CursoExpandableViewHolder, then
        // default_image if that load fails.
        if (CoreUtils.emptyOrFalse(miniatura)) {
            GlideApp.with(image)
                    .load(CursoExpandableViewHolder.getDefaultImageUrl(image.getContext()))
                    .error(R.drawable.default_image)
                    .into(image);
        }
        else {
            GlideApp.with(image)
                    .load(miniatura)
                    .error(R.drawable.default_image)
                    .into(image);
        }

        // Layouts without list_item_leccion_avatarIV leave avatarIV null, so the avatar step is
        // skipped.
        if (avatarIV != null) {
            if (CoreUtils.empty(this.leccion.channel_avatar)) {
                avatarIV.setVisibility(View.INVISIBLE);
            }
            else {
                avatarIV.setVisibility(View.VISIBLE);
                // Cleared before loading so a recycled row does not keep the previous lesson's
                // avatar while the new one loads.
                avatarIV.setImageDrawable(null);
                GlideApp.with(avatarIV)
                        .load(this.leccion.channel_avatar)
                        .error(R.drawable.default_image)
                        .into(avatarIV);
            }
        }

    }

    @Override
    public void onClick(View view) {
        // With no callback set, taps are ignored.
        if (onLeccionClick != null) {
            onLeccionClick.onLeccion(curso, leccion);
        }
    }

    public void setOnLeccionClick(OnLeccionClick onLeccionClick) {
        this.onLeccionClick = onLeccionClick;
    }
}

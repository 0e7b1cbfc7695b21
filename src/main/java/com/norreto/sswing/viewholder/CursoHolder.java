/*
 * Deprecated holder for a course row outside RecyclerView. It fills a Curso's name, image and
 * per-lesson viewed dots into views found once in the constructor. It extends Holder to get the
 * lazily read default image URL, which is cached per instance rather than statically. update
 * requires a non-null Curso, and updateLyVistos a non-null array, since neither is checked.
 */
package com.norreto.sswing.viewholder;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.csform.android.uiapptemplate.font.MaterialDesignIconsTextView;
import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.utils.CoreUtils;
import com.sos.escolar.R;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class CursoHolder extends Holder  {

    ImageView image;
    TextView title;
    LinearLayout lyVistos;
    List<MaterialDesignIconsTextView> iconosVistos;

    public CursoHolder(View convertView) {
        // Holder keeps only the Context, which it uses later to read the default image URL.
        super(convertView.getContext());
        image = (ImageView) convertView.findViewById(R.id.list_item_expandable_media_image);
        title = (TextView) convertView.findViewById(R.id.list_item_expandable_media_title);
        lyVistos = (LinearLayout) convertView.findViewById(R.id.list_item_curso_lyVistos);

        // Starts empty; dots are created on demand in updateLyVistos and kept for later updates.
        iconosVistos = new ArrayList<>();

    }

    public void update(Curso curso) {

        title.setText(curso.nombre_curso);
        // Falls back to the default URL stored in preferences, then to default_image if loading
        // fails.
        if (CoreUtils.emptyOrFalse(curso.imagen_curso)) {
            GlideApp.with(image)
                    .load(getDefaultImageUrl())
                    .error(R.drawable.default_image)
                    .into(image);
        }
        else {
            GlideApp.with(image)
                    .load(curso.imagen_curso)
                    .error(R.drawable.default_image)
                    .into(image);
        }

        updateLyVistos(curso.getLeccionesVistasArray());
    }

    /**
     * Pools dots the same way as CursoExpandableViewHolder. With two pooled dots and three
     * lessons, dots 0 and 1 are reused and dot 2 is added. A later course with one lesson keeps
     * dot 0 and hides dots 1 and 2.
     */
    private void updateLyVistos(boolean[] vistos) {
        Context context = lyVistos.getContext();

        int i;
        for (i = 0; i < vistos.length; i++) {
            MaterialDesignIconsTextView iv;
            if (i < iconosVistos.size()) {
                iv = iconosVistos.get(i);
                iv.setVisibility(View.VISIBLE);
            }
            else {
                iv = new MaterialDesignIconsTextView(context);
                iv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                iv.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                lyVistos.addView(iv, llParams);
                iconosVistos.add(iv);
            }

            iv.setText(R.string.material_icon_point_full);
            iv.setTextColor(ContextCompat.getColor(context, vistos[i] ? R.color.leccion_vista : R.color.leccion_no_vista));
        }

        // Surplus dots are set to GONE so they take no space in the strip.
        for (; i < iconosVistos.size(); i++) {
            iconosVistos.get(i).setVisibility(View.GONE);
        }

        lyVistos.requestLayout();
    }
}

/*
 * Group row of an expandable course list. It shows a Curso's name, its image or a shared default
 * image, and a strip of dots, one per lesson, coloured by whether that lesson was viewed. update
 * sets the arrow and the content for the current state without animation, while the expand and
 * collapse overrides of GroupViewHolder animate the arrow between the same two angles. Dot views
 * are kept in iconosVistos and reused across binds. The pool grows only when a course has more
 * lessons than any course shown before, so a recycled row does not recreate its dots.
 */
package com.norreto.sswing.viewholder;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.csform.android.uiapptemplate.font.MaterialDesignIconsTextView;
import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.Preferencias;
import com.sos.escolar.R;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CursoExpandableViewHolder extends GroupViewHolder {

    /**
     * Shared by all instances and read from Preferencias on first use; later calls return the
     * cached value.
     */
    private static String defaultImageUrl;
    View convertView;
    ImageView image;
    TextView title;
    LinearLayout lyVistos;
    /**
     * Pool of dot views already added to lyVistos, in order; dot i shows lesson i.
     */
    List<MaterialDesignIconsTextView> iconosVistos;
    ImageView arrow;

    public CursoExpandableViewHolder(View convertView) {
        super(convertView);
        this.convertView = convertView;
        image = (ImageView) convertView.findViewById(R.id.list_item_expandable_media_image);
        title = (TextView) convertView.findViewById(R.id.list_item_expandable_media_title);
        lyVistos = (LinearLayout) convertView.findViewById(R.id.list_item_curso_lyVistos);
        iconosVistos = new ArrayList<>();

        arrow = (ImageView) itemView.findViewById(R.id.list_item_curso_arrow);
    }

    public void update(Curso curso, boolean expandido) {

        if (expandido) {
            // 180 matches the end of animateExpand and 360 the end of animateCollapse, so a
            // rebound row looks like one that was just toggled.
            arrow.setRotation(180f);
        }
        else {
            arrow.setRotation(360f);
        }

        // A null course clears the title and image and hides every pooled dot.
        if (curso == null) {
            title.setText("");
            image.setImageDrawable(null);
            updateLyVistos(null);
        }
        else {
            title.setText(curso.nombre_curso);
            // When emptyOrFalse flags the image value, the default URL from preferences is loaded
            // instead, and default_image is shown if that load fails.
            if (CoreUtils.emptyOrFalse(curso.imagen_curso)) {
                GlideApp.with(image)
                        .load(getDefaultImageUrl(title.getContext()))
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
    }

    public static String getDefaultImageUrl(Context context) {

        // Lazy load. If the stored preference is null, the cache stays null and the value is read
        // again on the next call.
        if (defaultImageUrl == null) {
            defaultImageUrl = new Preferencias(context).getString("image_not_available");
        }
        return defaultImageUrl;
    }

    /**
     * Shows and colours the first vistos.length pooled dots, creating any that are missing, then
     * hides the rest. For example, with 5 pooled dots and lessons [true, false, true], dots 0 to 2
     * get leccion_vista, leccion_no_vista and leccion_vista, and dots 3 and 4 become GONE.
     */
    private void updateLyVistos(boolean[] vistos) {
        Context context = lyVistos.getContext();

        int i;
        if (vistos != null) {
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
        }
        else {
            // With no lesson array, the hiding loop below starts at 0 and hides every dot.
            i = 0;
        }

        // i continues from where the first loop stopped, so only the surplus dots are hidden.
        for (; i < iconosVistos.size(); i++) {
            iconosVistos.get(i).setVisibility(View.GONE);
        }

        lyVistos.requestLayout();
    }

    @Override
    public void expand() {
        animateExpand();
    }

    @Override
    public void collapse() {
        animateCollapse();
    }


    private void animateExpand() {
        RotateAnimation rotate =
                new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        // FillAfter keeps the arrow drawn at the animation's end angle instead of snapping back
        // when the animation finishes.
        rotate.setFillAfter(true);
        arrow.startAnimation(rotate);
    }

    private void animateCollapse() {
        RotateAnimation rotate =
                new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        arrow.startAnimation(rotate);
    }
}

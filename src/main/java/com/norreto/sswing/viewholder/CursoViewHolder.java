/*
 * RecyclerView row for a course in a flat list. update stores the Curso and shows its name and
 * image. A tap on the row opens the course's first lesson through the OnLeccionClick callback, an
 * interface shared with LeccionViewHolder. update must run before a click, because onClick reads
 * the stored course. The default image URL is cached in a static field of this class, separate
 * from the one in CursoExpandableViewHolder.
 */
package com.norreto.sswing.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norreto.sos.core.android.glide.GlideApp;
import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.utils.CoreUtils;
import com.norreto.sswing.Preferencias;
import com.sos.escolar.R;

public class CursoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static String defaultImageUrl;
    /**
     * Set by update and read by onClick to pick the lesson to open.
     */
    Curso curso;
    ImageView image;
    TextView title;
    View convertView;
    private LeccionViewHolder.OnLeccionClick onLeccionClick;

    public static CursoViewHolder newInstance(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_curso, parent, false);
        return new CursoViewHolder(view);
    }

    public CursoViewHolder(View convertView) {
        super(convertView);
        this.convertView = convertView;
        image = (ImageView) convertView.findViewById(R.id.list_item_expandable_media_image);
        title = (TextView) convertView.findViewById(R.id.list_item_expandable_media_title);

        convertView.setOnClickListener(this);
    }

    public void update(Curso curso) {

        this.curso = curso;

        title.setText(curso.nombre_curso);
        // When emptyOrFalse flags the image value, the default URL from preferences is loaded,
        // with default_image as the error fallback.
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
    }

    @Override
    public void onClick(View view) {

        // Without a callback a tap does nothing.
        if (onLeccionClick != null) {
            // An empty lecciones list gets a short toast instead of a callback. Otherwise lesson 0
            // is passed: a course with lessons [A, B] opens A.
            if (CoreUtils.empty(curso.lecciones)) {
                Toast.makeText(convertView.getContext(), "El curso no tiene lecciones", Toast.LENGTH_SHORT).show();
            }
            else {
                onLeccionClick.onLeccion(curso, curso.lecciones.get(0));
            }
        }
    }

    public static String getDefaultImageUrl(Context context) {

        // Read from Preferencias on first use and shared by all instances afterwards.
        if (defaultImageUrl == null) {
            defaultImageUrl = new Preferencias(context).getString("image_not_available");
        }
        return defaultImageUrl;
    }

    public void setOnLeccionClick(LeccionViewHolder.OnLeccionClick onLeccionClick) {
        this.onLeccionClick = onLeccionClick;
    }

}

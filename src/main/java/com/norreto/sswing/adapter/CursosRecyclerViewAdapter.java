/*
 * Shows one row per Curso in a RecyclerView through CursoViewHolder and passes lesson taps upward.
 * Each holder gets this adapter as its OnLeccionClick. onLeccion forwards the curso and leccion to
 * the listener set with setOnLeccionClick, or drops the tap when none is set. update swaps in a
 * new list and redraws every row.
 */
package com.norreto.sswing.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.norreto.sos.core.model.Curso;
import com.norreto.sos.core.model.Leccion;
import com.norreto.sswing.viewholder.CursoViewHolder;
import com.norreto.sswing.viewholder.LeccionViewHolder;

import java.util.List;

public class CursosRecyclerViewAdapter extends RecyclerView.Adapter<CursoViewHolder>
        implements LeccionViewHolder.OnLeccionClick {

    static final int TYPE_HEADER = 0;
    static final int TYPE_CELL = 1;

    List<Curso> contents;
    private LeccionViewHolder.OnLeccionClick onLeccionClick;

    public CursosRecyclerViewAdapter(List<Curso> contents) {
        this.contents = contents;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @NonNull
    @Override
    public CursoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CursoViewHolder holder = CursoViewHolder.newInstance(parent);
        // Registering the adapter, not the outer listener, means a listener set or replaced later
        // still receives taps from holders created earlier.
        holder.setOnLeccionClick(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(CursoViewHolder holder, int position) {
        holder.update(contents.get(position));
    }

    public void setOnLeccionClick(LeccionViewHolder.OnLeccionClick onLeccionClick) {
        this.onLeccionClick = onLeccionClick;
    }

    /**
     * The reference is replaced, not copied; notifyDataSetChanged then rebinds every visible row.
     */
    public void update(List<Curso> contents) {
        this.contents = contents;
        notifyDataSetChanged();
    }

    @Override
    public void onLeccion(Curso curso, Leccion leccion) {
        // A null listener is allowed, so taps made before setOnLeccionClick are ignored.
        if (onLeccionClick != null)
            onLeccionClick.onLeccion(curso, leccion);
    }
}

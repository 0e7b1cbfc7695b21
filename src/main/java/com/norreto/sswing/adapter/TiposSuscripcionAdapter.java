/*
 * Supplies the rows of a subscription plan list and gives the row whose id_suscripcion_stripe
 * matches the current plan its own layout. update swaps both the current plan and the list, then
 * asks the view to redraw. getView inflates one of two layouts and keeps a PlanHolder in the
 * view's tag so that recycled rows skip the lookup.
 */
package com.norreto.sswing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norreto.sos.core.model.TipoSuscripcion;
import com.norreto.sswing.viewholder.PlanHolder;
import com.sos.escolar.R;

import java.util.Collections;
import java.util.List;

public class TiposSuscripcionAdapter extends BaseAdapter {
    LayoutInflater layoutInflater;
    public List<TipoSuscripcion> tiposSuscripcion;

    TipoSuscripcion planActual;

    public TiposSuscripcionAdapter(LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
        planActual = null;
        // The empty list makes getCount return 0 until update is called.
        tiposSuscripcion = Collections.emptyList();
    }

    public void update(TipoSuscripcion planActual, List<TipoSuscripcion> tiposSuscripcion) {
        this.planActual = planActual;
        this.tiposSuscripcion = tiposSuscripcion;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tiposSuscripcion.size();
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list recycle a view only into a row of the same kind, since
        // getItemViewType returns 1 for the current plan and 0 otherwise.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isPlanActual(position) ? 1 : 0;
    }

    @Override
    public TipoSuscripcion getItem(int position) {
        return tiposSuscripcion.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        boolean planActual = isPlanActual(position);

        PlanHolder planHolder;

        // A recycled view has the same view type as this row, so its tagged holder matches the
        // layout chosen here.
        if (v == null) {
            v = layoutInflater.inflate(planActual ? R.layout.list_item_plan_actual : R.layout.list_item_plan, parent, false);
            planHolder = new PlanHolder(v);
            v.setTag(planHolder);
        } else {
            planHolder = (PlanHolder) v.getTag();
        }

        planHolder.update(tiposSuscripcion.get(position), planActual);

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    public boolean isPlanActual(int position) {
        TipoSuscripcion tipoSuscripcion = tiposSuscripcion.get(position);
        // This is false when no current plan is set, and plans match by id rather than by object
        // identity.
        return (planActual != null) && tipoSuscripcion.id_suscripcion_stripe.equals(planActual.id_suscripcion_stripe);
    }
}

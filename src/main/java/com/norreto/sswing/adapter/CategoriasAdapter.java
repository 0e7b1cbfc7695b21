/*
 * Turns a list of Categoria into pages of a fragment pager. Each Categoria is wrapped in a
 * CategoriaPage. Its titulo gives the page title, and its categoria is handed to a
 * CategoriaFragmentFactory built for the given User, which creates the page fragment. update
 * rebuilds the page list and refreshes the pager. Because getItemPosition always answers
 * POSITION_NONE, every existing page fragment is dropped and recreated after each refresh.
 */
package com.norreto.sswing.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.User;
import com.norreto.sswing.factory.CategoriaFragmentFactory;
import com.norreto.sswing.viewholder.CategoriaPage;

import java.util.ArrayList;
import java.util.List;

public class CategoriasAdapter extends FragmentStatePagerAdapter {

    private Context context;

    CategoriaFragmentFactory categoriaFragmentFactory;
    private List<CategoriaPage> categorias;

    public CategoriasAdapter(Context context, FragmentManager fm, User user, List<Categoria> categorias) {
        super(fm);
        this.context = context;
        categoriaFragmentFactory = new CategoriaFragmentFactory(user);

        // The page list is created once and refilled in place by setCategorias, so later updates
        // reuse the same list object.
        this.categorias = new ArrayList<>(categorias.size());
        setCategorias(categorias);
    }

    public void update(List<Categoria> categorias) {
        setCategorias(categorias);
        this.notifyDataSetChanged();
    }

    /**
     * Clearing first means an empty input leaves zero pages, and the wrappers always follow the
     * input order.
     */
    private void setCategorias(List<Categoria> categorias) {
        this.categorias.clear();
        for (Categoria categoria : categorias) {
            this.categorias.add(new CategoriaPage(categoria));
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categorias.get(position).titulo;

    }

    @Override
    public int getItemPosition(Object object) {
        // Answering POSITION_NONE for every object makes notifyDataSetChanged discard all current
        // fragments instead of keeping any of them at their old positions.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return categorias.size();
    }

    /**
     * The position is a page index; a value outside 0 to getCount() minus 1 throws from the list.
     */
    public Categoria getCategoria(int position) {
        return categorias.get(position).categoria;
    }

    @Override
    public Fragment getItem(int position) {
        return categoriaFragmentFactory.newInstance(categorias.get(position).categoria);
    }

}

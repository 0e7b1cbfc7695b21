package com.braranex.www.chat.mvp.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Adaptador para generar la lista de paises provistos por {@link Locale}
 */
public class ProposeDatesAdapter extends BaseAdapter {

    private String[] isoCountries = Locale.getISOCountries();
    private Map<String, String> isoNames = new HashMap<>(isoCountries.length);

    @Override
    public int getCount() {
        return isoCountries.length;
    }

    @Override
    public String getItem(int i) {
        return isoCountries[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        }

        String isoCountry = getItem(i);
        String country = new Locale("", isoCountry).getDisplayCountry();

        TextView textCountry = view.findViewById(android.R.id.text1);
        textCountry.setText(country);

        return view;
    }

    private String getCountryName(String iso) {
        String name = isoNames.get(iso);
        if (name == null) {
            Locale locale = new Locale("", iso);
            name = locale.getDisplayCountry();
            isoNames.put(iso, name);
        }
        return name;
    }

    public int indexOf(String iso) {
        for (int i = 0; i < isoCountries.length; i++) {
            if (isoCountries[i].equalsIgnoreCase(iso))
                return i;
        }
        return -1;
    }

}

/*
 * Backs a country spinner with the ISO country codes known to the runtime, sorted by their display
 * names and preceded by a hint row. Position 0 is the hint: it shows hintText, getItem returns an
 * empty string for it, it is disabled, and it is drawn gray in the drop-down. Any position p above
 * 0 maps to code index p-1. Display names come from Locale.getDisplayCountry, and the sort caches
 * them in isoNames.
 */
package com.norreto.sswing.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PaisesAdapter extends BaseAdapter {

    /**
     * Because this is fixed at 0, every index into isoCountries is the adapter position minus one.
     */
    private final int hintPosition = 0;
    private String[] isoCountries;
    private Map<String, String> isoNames;
    private String hintText;

    public PaisesAdapter(String hintText) {
        this.hintText = hintText;
        isoCountries=Locale.getISOCountries();
        isoNames = new HashMap<>(isoCountries.length);
        // Sorting by display name, not by code, orders the list as users read it. Collator applies
        // the default locale's collation rules instead of raw character order.
        Arrays.sort(isoCountries, new Comparator<String>() {
            Collator collator = Collator.getInstance();
            @Override
            public int compare(String o1, String o2) {
                String s1 = getCountryName(o1);
                String s2 = getCountryName(o2);
                return collator.compare(s1,s2);
            }
        });
    }

    @Override
    public int getCount() {
        // One more than the number of codes, to make room for the hint row.
        return isoCountries.length+1;
    }

    @Override
    public String getItem(int position) {
        if(position==hintPosition){
            return "";
        }
        else
            return isoCountries[position-1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // BaseAdapter's drop-down view comes from getView below, which always produces a
        // simple_list_item_1 row whose root is a TextView, so the cast holds.
        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) view;
        if(position == hintPosition){
            // Set the hint text color gray
            tv.setTextColor(Color.GRAY);
        }
        else {
            tv.setTextColor(Color.BLACK);
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row is reused when one is given; this method only produces simple_list_item_1
        // views, so text1 is always found.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        } else {
            view = convertView;
        }
        if(position == hintPosition){
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(hintText);
        }
        else {
            String isoCountry = getItem(position);
            String text = new Locale("", isoCountry).getDisplayCountry();
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(text);
        }

        return view;
    }

    /**
     * Caches display names so the sort comparator, which asks for the same code many times, builds
     * each Locale only once.
     */
    private String getCountryName(String iso) {
        String countryName = isoNames.get(iso);
        if(countryName==null){
            countryName = new Locale("", iso).getDisplayCountry();
            isoNames.put(iso, countryName);
        }
        return countryName;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabling the hint row keeps it from being picked from the drop-down.
        return position != hintPosition;
    }

    /**
     * Returns the adapter position for a code, compared without regard to case, so a code at array
     * index 4 gives position 5. An unknown code, including null, gives 0, which is the hint
     * position.
     */
    public int indexOf(String isoCountry) {
        for (int i = 0; i < isoCountries.length; i++) {
            if (isoCountries[i].equalsIgnoreCase(isoCountry))
                return i+1;
        }
        return 0;
    }
}

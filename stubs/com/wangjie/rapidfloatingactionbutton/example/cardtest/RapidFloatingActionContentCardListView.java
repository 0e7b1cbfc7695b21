/* Stand-in for RapidFloatingActionButton's example card list (not served by a registry): one row a card, each clickable. */
package com.wangjie.rapidfloatingactionbutton.example.cardtest;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class RapidFloatingActionContentCardListView extends LinearLayout {
    public interface OnRapidFloatingActionContentCardListViewListener {
        void onRFACCardListItemClick(int position);
    }

    private OnRapidFloatingActionContentCardListViewListener listener;

    public RapidFloatingActionContentCardListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setOnRapidFloatingActionContentCardListViewListener(OnRapidFloatingActionContentCardListViewListener listener) {
        this.listener = listener;
    }

    public void setList(List<CardItem> items) {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            TextView row = new TextView(getContext());
            row.setText(items.get(i).name);
            row.setCompoundDrawablesWithIntrinsicBounds(items.get(i).resId, 0, 0, 0);
            row.setPadding(24, 24, 24, 24);
            row.setOnClickListener(v -> listener.onRFACCardListItemClick(position));
            addView(row);
        }
    }
}

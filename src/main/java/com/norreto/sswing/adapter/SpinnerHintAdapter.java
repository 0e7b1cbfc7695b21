/*
 * An ArrayAdapter for spinners that treats position 0 as a hint and can also disable a leading
 * range of rows. A position is enabled only when it is not 0 and is at least disabledToPosition.
 * In the drop-down, disabled rows, including the hint, are drawn gray and enabled rows black.
 */
package com.norreto.sswing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerHintAdapter<E> extends ArrayAdapter<E> {
    private final int hintPosition = 0;
    /**
     * Starts at -1, so only the hint is disabled until setDisabledTo raises the value.
     */
    private int disabledToPosition;

    public SpinnerHintAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        disabledToPosition = -1;
    }

    public SpinnerHintAdapter(Context context, List<E> list) {
        super(context, android.R.layout.simple_list_item_1, list);
        disabledToPosition = -1;
    }

    public SpinnerHintAdapter(Context context, E[] list) {
        super(context, android.R.layout.simple_list_item_1, list);
        disabledToPosition = -1;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != hintPosition && position>=disabledToPosition;
    }


    /**
     * Positions below the given value become disabled; for example, setDisabledTo(3) disables 0, 1
     * and 2 and leaves 3 onward enabled.
     */
    public void setDisabledTo(int disabledToPosition) {
        this.disabledToPosition = disabledToPosition;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // ArrayAdapter inflates simple_list_item_1 here, whose root is a TextView, so the cast
        // holds.
        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) view;
        if (isEnabled(position)) {
            tv.setTextColor(Color.BLACK);
        } else {
            // Set the hint text color gray
            tv.setTextColor(Color.GRAY);
        }
        return view;
    }


}

/*
 * Turns a container and its text view into a date field. A tap on either opens the picker with the
 * field's current text. The picked date is formatted into the text, any error is cleared, and the
 * date is passed on to an optional listener.
 */
package com.norreto.sswing.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.norreto.sswing.Constantes;
import com.norreto.sswing.utils.Utils;
import com.sos.escolar.R;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;

import java.util.Calendar;

/**
 * A date field: tapping its text opens the date picker, and the picked date is shown in
 * Constantes.DATE_FORMAT_FECHA_NACIMIENTO.
 */
public class PickDateView implements DatePickerDialog.OnDateSetListener {
    private final Activity activity;
    private final TextView textView;
    private DatePickerDialog.OnDateSetListener listener;

    public PickDateView(Activity activity, View container) {
        this.activity = activity;
        this.textView = container.findViewById(R.id.pick_date_text);
        // Both the container and the text open the picker, so a tap anywhere on the field works.
        container.setOnClickListener(v -> open());
        textView.setOnClickListener(v -> open());
    }

    private void open() {
        Utils.showDatePickerDialog(activity, getDateText(), this);
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // The month goes to Calendar as received, so it must be zero-based (0 = January). The time
        // of day keeps the current time.
        calendar.set(year, month, day);
        textView.setText(Constantes.DATE_FORMAT_FECHA_NACIMIENTO.format(calendar.getTime()));
        // Picking a date clears an error left by an earlier check.
        setError(null);
        if (listener != null) {
            listener.onDateSet(view, year, month, day);
        }
    }

    public String getDateText() {
        return textView.getText().toString();
    }

    public void setError(String error) {
        textView.setError(error);
    }

    public TextView getTextView() {
        return textView;
    }
}

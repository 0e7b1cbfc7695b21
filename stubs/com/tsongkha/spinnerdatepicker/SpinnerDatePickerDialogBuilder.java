/* Stand-in for SpinnerDatePicker's builder (not served by a registry). */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

import java.util.Calendar;

public class SpinnerDatePickerDialogBuilder {
    private Context context;
    private DatePickerDialog.OnDateSetListener callback;
    private final Calendar date = Calendar.getInstance();
    private final Calendar maxDate = Calendar.getInstance();

    public SpinnerDatePickerDialogBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
        return this;
    }

    public SpinnerDatePickerDialogBuilder defaultDate(int year, int month, int day) {
        date.set(year, month, day);
        return this;
    }

    public SpinnerDatePickerDialogBuilder maxDate(int year, int month, int day) {
        maxDate.set(year, month, day);
        return this;
    }

    public DatePickerDialog build() {
        return new DatePickerDialog(context, callback, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), maxDate.getTimeInMillis());
    }
}

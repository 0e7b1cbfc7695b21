/* Stand-in for SpinnerDatePicker's dialog (not served by a registry): the picked date goes to the callback on OK. */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DatePickerDialog extends AlertDialog {
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, OnDateSetListener callback, int year, int month, int day, long maxDate) {
        super(context);
        final DatePicker picker = new DatePicker(context);
        picker.updateDate(year, month, day);
        picker.setMaxDate(maxDate);
        setView(picker);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (dialog, which) -> callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> { });
    }
}

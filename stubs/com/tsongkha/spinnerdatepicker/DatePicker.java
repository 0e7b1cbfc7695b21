/* Stand-in for SpinnerDatePicker's picker (not served by a registry): the platform's picker as spinners. */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class DatePicker extends android.widget.DatePicker {
    public DatePicker(Context context) {
        super(context);
        setCalendarViewShown(false);
    }
}

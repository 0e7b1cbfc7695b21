/*
 * Turns an elapsed amount into a count and a unit label taken from string-array resources,
 * dividing through a chain of unit sizes until the amount fits below the next size; amounts under
 * 15 give a fixed "right now" text with time -1.
 */
package com.norreto.sswing.utils;

import android.content.Context;

import com.sos.escolar.R;

public class TimeUtils {

    public static class TimeUnit {
        public int time;
        public String unit;

        public TimeUnit(int time, String unit) {
            this.time = time;
            this.unit = unit;
        }
    }

    public static TimeUnit getTimeUnit(Context context, long tiempo) {
        return getTimeUnit(context, tiempo, R.array.tiempo_singular, R.array.tiempo_plural, "Mucho tiempo");
    }

    public static TimeUnit getTimeUnit(Context context, long tiempo, int TiempoSingular, int TiempoPlural, String noFound) {
        if (tiempo < 0) {
            throw new IllegalArgumentException("Time < 0");
        }
        TimeUnit unit = null;
        // Each entry is how many of one step make the next step, so the index where the amount
        // first fits picks the label; e.g. 7200 becomes 120 then 2, which fits below 24 at index
        // 2, giving (2, plural[2]).
        final int[] sizes = new int[]{60, 60, 24, 30, 12};

        if (tiempo < 15) {
            String string = context.getString(R.string.ahora_mismo);
            unit = new TimeUnit(-1, string);
        } else {
            int i;
            for (i = 0; i < sizes.length && unit == null; i++) {
                if (tiempo < sizes[i]) {
                    final String[] array;
                    if (tiempo == 1) {
                        array = context.getResources().getStringArray(TiempoSingular);
                    } else {
                        array = context.getResources().getStringArray(TiempoPlural);
                    }
                    String string = array[i];
                    unit = new TimeUnit((int) tiempo, string);
                } else {
                    tiempo = tiempo / sizes[i];
                }
            }
            // Reached when even the last size was exceeded, so i is 5 here and both arrays need a
            // sixth entry.
            if (unit == null && i == sizes.length) {
                final String[] array;
                if (tiempo == 1) {
                    array = context.getResources().getStringArray(TiempoSingular);
                } else {
                    array = context.getResources().getStringArray(TiempoPlural);
                }
                String string = array[i];
                unit = new TimeUnit((int) tiempo, string);
            }

        }
        if (unit == null) {
            return new TimeUnit(-1, noFound);
        } else {
            return unit;
        }

    }
}

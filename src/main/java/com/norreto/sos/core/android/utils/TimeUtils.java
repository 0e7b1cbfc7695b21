package com.norreto.sos.core.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.norreto.sos.core.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    /**
     * Formatea la fecha como dd-MM-yyyy
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT_VIDEO_ANALISIS = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Obtiene el tiempo transcurrido entre la fecha del vídeo y el momento actual
     *
     * @param context
     * @param timeStamp La fecha, hora y minutos del vídeo
     * @return Cadena con el tiempo transcurrido, o vacía si la fecha no es válida o es futura
     */
    public static String getTiempoTranscurrido(Context context, String timeStamp) {
        String texto = "";
        Date date = com.norreto.sos.core.utils.TimeUtils.getDateFromTimestamp(timeStamp);
        if (date != null) {
            Date now = new Date();
            long diff = ((now.getTime() - date.getTime()) / 1000);
            if (diff >= 0) {
                texto = getTiempoTranscurrido(context, diff, R.array.tiempo_transcurrido_singular, R.array.tiempo_transcurrido_plural, DATE_FORMAT_VIDEO_ANALISIS.format(date));
            }
        }
        return texto;
    }

    /**
     * @param context
     * @param timeStampEpoch El UNIX Timestamp, en segundos desde el 1 de Enero de 1970
     */
    public static String getTiempoTranscurrido(Context context, long timeStampEpoch) {
        String texto = "";
        // Conversión a milisegundos
        Date date = new Date(timeStampEpoch * 1000);
        long diff = (System.currentTimeMillis() / 1000) - timeStampEpoch;
        if (diff >= 0) {
            texto = getTiempoTranscurrido(context, diff, R.array.tiempo_transcurrido_singular, R.array.tiempo_transcurrido_plural, DATE_FORMAT_VIDEO_ANALISIS.format(date));
        }
        return texto;
    }

    /**
     * @param context
     * @param time       Segundos transcurridos
     * @param singular   Array de formatos en singular
     * @param plural     Array de formatos en plural
     * @param timeFormat Texto devuelto si el tiempo supera todas las unidades
     */
    private static String getTiempoTranscurrido(Context context, long time, int singular, int plural, String timeFormat) {

        if (time < 0) {
            throw new IllegalArgumentException("Time < 0");
        }

        String[] times = null;

        int divisor;
        int[] timeDivisors = new int[]{60, 60, 24, 30, 12};

        String timeString = null;

        if (time < 15) {
            /*
             Si hace menos de 15 segundos
            */
            timeString = context.getString(R.string.ahora_mismo);

        } else {
            /*
             Dividir sucesivamente hasta encontrar la unidad adecuada
            */
            int count = 0;
            for (int i = 0; i < timeDivisors.length && timeString == null; i++) {
                divisor = timeDivisors[i];
                times = context.getResources().getStringArray(time == 1 ? singular : plural);
                if (time < divisor) {
                    timeString = String.format(times[count], time);
                } else {
                    time = time / divisor;
                }
                count++;
            }
        }

        if (timeString == null) {
            timeString = timeFormat;
        }

        return timeString;
    }

}

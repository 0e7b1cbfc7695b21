package com.norreto.sswing;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constantes {
    /** A Bitmap.CompressFormat name: the chat's images when the content names none. */
    public static final String DEFAULT_IMAGE_CHAT_COMPRESS_FORMAT = "JPEG";

    public static final SimpleDateFormat DATE_FORMAT_FECHA_NACIMIENTO = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

    public static final SimpleDateFormat DATE_FORMAT_SUBSCRIPCION = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
}

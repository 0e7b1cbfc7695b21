package com.norreto.sswing.webservices;

@SuppressWarnings("unused")
@Deprecated
public class ResultadoInsertarHistorial {

    /**
     * Indica si se ha eliminado el video del análisis.
     */
    public boolean video_en_analisis_eliminado;

    /**
     * En el caso de que video_en_analisis_eliminado se haya puesto a true, indica estado de los videos en análisis.
     */
    public String actualizado;

}

/*
 * Holds an error string and the "ok" constant SOLICITUD_OK.
 */
package com.norreto.sswing.webservices;

@SuppressWarnings("unused")
@Deprecated
public class ResultadoStates {

    public String error;

    public static final String SOLICITUD_OK  = "ok";

}

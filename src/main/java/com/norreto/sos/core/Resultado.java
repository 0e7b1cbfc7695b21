package com.norreto.sos.core;

/**
 * The outcome of an operation: the answer, or an error message (with an optional title) to show.
 */
public class Resultado<T> {
    public T respuesta;
    public String msgError;
    public String titleError;

    private boolean error;

    public Resultado<T> setError(String msgError) {
        this.error = true;
        this.msgError = msgError;
        return this;
    }

    public Resultado<T> setError(String titleError, String msgError) {
        this.titleError = titleError;
        return setError(msgError);
    }

    public Resultado<T> setRespuesta(T respuesta) {
        this.respuesta = respuesta;
        return this;
    }

    /**
     * True while no error has been set.
     */
    public boolean getExito() {
        return !error;
    }
}

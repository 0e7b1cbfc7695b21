/*
 * Carries a server error: its type, a message, a Spanish message and the parameter it concerns.
 * Inside this package the simple name Error means this class, not java.lang.Error.
 */
package com.norreto.sos.core.model;

import com.google.gson.annotations.SerializedName;

public class Error {
    @SerializedName("type")
    public String type;
    @SerializedName("message")
    public String message;
    @SerializedName("message_es")
    public String message_es;
    @SerializedName("param")
    public String param;

    @Override
    public String toString() {
        return "Error{" +
                "type='" + type + '\'' +
                ", message='" + message + '\'' +
                ", message_es='" + message_es + '\'' +
                ", param='" + param + '\'' +
                '}';
    }
}

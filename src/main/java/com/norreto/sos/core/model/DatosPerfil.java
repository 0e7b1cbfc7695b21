/*
 * Deprecated bag of profile fields. Several are renamed by SerializedName so that they match
 * camelCase JSON keys. The key fechaNacimiento is the same one that
 * User.DATO_PERFIL_FECHA_NACIMIENTO uses to look into User.datos_perfil.
 */
package com.norreto.sos.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Deprecated
public class DatosPerfil implements Serializable {

    public String nombre;
    public String apellidos;
    /**
     * The JSON key is fechaNacimiento, while the Java field uses underscores.
     */
    @SerializedName("fechaNacimiento")
    public String fecha_nacimiento;
    public String pais;
    public String currency;
    public String provincia;
    public String sexo;
    public String phone;
    public String handicap;
    public String injuries;
    public String avatar;
    @SerializedName("lateralidadDominante")
    public String lateralidad_dominante;
    @SerializedName("objectives")
    public String objetivosPersonales;
    @SerializedName("playingFrequency")
    public String playingFrequency;

    /**
     * Builds a readable dump of chosen fields for logging. Null fields print as the text null
     * inside the quotes.
     */
    @Override
    public String toString() {
        return "DatosPerfil{" +
                "nombre='" + nombre + '\'' +
                ", apellidos='" + apellidos + '\'' +
                ", fecha_nacimiento='" + fecha_nacimiento + '\'' +
                ", pais='" + pais + '\'' +
                ", currency='" + currency + '\'' +
                ", provincia='" + provincia + '\'' +
                ", sexo='" + sexo + '\'' +
                ", handicap='" + handicap + '\'' +
                ", lateralidad_dominante='" + lateralidad_dominante + '\'' +
                '}';
    }
}

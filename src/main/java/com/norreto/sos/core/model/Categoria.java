/*
 * Describes one category of courses read from JSON, with its nested Curso list, display order,
 * image and support channel. It is Serializable, so it can be passed whole between components.
 */
package com.norreto.sos.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Categoria implements Serializable {

    private static final long serialVersionUID = 6428889339448792096L;

    @SerializedName("id_categoria")
    public int id_categoria;
    @SerializedName("nombre_categoria")
    public String nombre_categoria;
    @SerializedName("descripcion")
    public String descripcion;
    @SerializedName("imagen_categoria")
    public String imagen_categoria;
    @SerializedName("orden_categoria")
    public int orden_categoria;
    @SerializedName("cursos")
    public List<Curso> cursos;
    /**
     * Read from the JSON key support_channel_cat and exposed under a shorter Java name.
     */
    @SerializedName("support_channel_cat")
    public String supportChannel;
    @SerializedName("ui_design")
    public String ui_design;

    /**
     * Prints only the category id, so log lines stay short.
     */
    @Override
    public String toString() {
        return "Categoria id: " + id_categoria;
    }
}

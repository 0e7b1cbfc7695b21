/*
 * Describes a course with its ordered lessons and service texts. Gson uses the field names
 * directly as JSON keys, because there are no SerializedName annotations.
 */
package com.norreto.sos.core.model;

import java.io.Serializable;
import java.util.List;

public class Curso implements Serializable {

    private static final long serialVersionUID = -7369217693259686833L;
    public int id_curso;
    public String nombre_curso;
    public String descripcion;
    public String imagen_curso;
    public int id_categoria;
    public int orden_curso;

    public List<Leccion> lecciones;
    public String service_main_details;
    public String service_faq;
    public String service_rules_and_regulation;

    /**
     * Counts the lessons whose viewed flag is set, and returns 0 when the list is absent. Lessons
     * viewed as [true, false, true] give 2.
     */
    public int getLeccionesVistas() {
        int viewed = 0;
        if(lecciones != null) {
            for (Leccion l : lecciones) {
                if(l.viewed) {
                    viewed++;
                }
            }
        }
        return viewed;
    }

    /**
     * Returns one flag per lesson, in list order, so index i matches lecciones.get(i). Returns
     * null, not an empty array, when lecciones is null.
     */
    public boolean[] getLeccionesVistasArray() {
        boolean[] list = null;
        if(lecciones != null) {
            list = new boolean[lecciones.size()];
            for (int i=0; i<lecciones.size(); i++) {
                list[i] = lecciones.get(i).viewed;
            }
        }
        return list;
    }

}

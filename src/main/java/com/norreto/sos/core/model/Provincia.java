/*
 * A province with an id and a display name.
 */
package com.norreto.sos.core.model;

public class Provincia {

    public String id;
    public String nombre;

    /**
     * Compares ids without regard to case. When this object's id is null it never equals anything.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Provincia && this.id != null && this.id.equalsIgnoreCase(((Provincia) obj).id);
    }

    @Override
    public String toString() {
        // Returns the name, so a list of these shows its names.
        return nombre;
    }
}

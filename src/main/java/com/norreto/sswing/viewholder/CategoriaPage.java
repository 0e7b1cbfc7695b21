/*
 * Immutable holder that pairs a Categoria with its id and name, copied at construction. A null
 * categoria throws NullPointerException.
 */
package com.norreto.sswing.viewholder;

import com.norreto.sos.core.model.Categoria;

public class CategoriaPage {

    public final long id;
    public final String titulo;
    public final Categoria categoria;

    public CategoriaPage(Categoria categoria) {
        this.id = categoria.id_categoria;
        this.titulo = categoria.nombre_categoria;
        this.categoria = categoria;
    }

}

/*
 * Abstract base that keeps a Context and lazily reads the default image URL from Preferencias once
 * per instance, for subclasses such as CursoHolder.
 */
package com.norreto.sswing.viewholder;

import android.content.Context;

import com.norreto.sswing.Preferencias;

public abstract class Holder {

    private Context context;
    private String defaultImageUrl = null;

    public Holder(Context context) {
        this.context = context;
    }

    protected String getDefaultImageUrl() {
        if (defaultImageUrl == null) {
            defaultImageUrl = new Preferencias(context).getString("image_not_available");
        }
        return defaultImageUrl;
    }
}

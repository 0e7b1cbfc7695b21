package com.norreto.sswing.common;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.norreto.sos.core.model.Categoria;

/**
 * Makes the page that shows a category on the main screen.
 */
public interface ICategoriaFragmentFactory {
    Fragment newInstance(@NonNull Categoria categoria);
}

/*
 * Passes the given user straight to the shared factory superclass, adding no behaviour of its own.
 */
package com.norreto.sswing.factory;

import com.norreto.sos.core.model.User;
import com.norreto.sswing.common.CommonCategoriaFragmentFactory;

public class CategoriaFragmentFactory extends CommonCategoriaFragmentFactory {

  public CategoriaFragmentFactory(User user) {
    super(user);
  }
}

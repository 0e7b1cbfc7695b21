/*
 * Chooses the fragment for a category from its ui_design value, and uses the stored user's details
 * only for the client chat screen. setUser changes the user that later calls will use.
 */
package com.norreto.sswing.common;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.norreto.sos.core.model.Categoria;
import com.norreto.sos.core.model.User;
import com.norreto.sswing.fragment.CategoriaChatFragment;
import com.norreto.sswing.fragment.CategoriaCupoliaFragment;
import com.norreto.sswing.fragment.LeccionesFragment;
import com.norreto.sswing.service.SwingIntentService;
import com.braranex.www.chat.mvp.view.fragment.IssuesFragment;

public abstract class CommonCategoriaFragmentFactory implements ICategoriaFragmentFactory {

    private User user;

    public CommonCategoriaFragmentFactory(@NonNull User user) {
        this.user = user;
    }

    public void setUser(@NonNull User user) {
        this.user = user;
    }

    @Override
    public Fragment newInstance(@NonNull Categoria categoria) {
        // @NonNull is not checked at runtime, so this throws explicitly.
        if (categoria==null) throw new NullPointerException("Categoria es null");
        // Only "cupolia" ignores case. "_Internal_Chat_Cliente" or a null ui_design falls through
        // to LeccionesFragment.
        if ("cupolia".equalsIgnoreCase(categoria.ui_design ))
            return CategoriaCupoliaFragment.newInstance(categoria);
        else if ("_internal_chat_cliente".equals(categoria.ui_design))
            return IssuesFragment.newInstanceClient(user.email, user.firstname, user.firstname, user.id, true, SwingIntentService.class);
        else if ("_internal_chat_tutor".equals(categoria.ui_design))
            return CategoriaChatFragment.newInstance(categoria);
        return LeccionesFragment.newInstance(categoria, categoria.ui_design);
    }
}

/*
 * Deprecated holder for a main-menu row. It caches the icon and title views once and, on each
 * update, fills them from a MainMenuAdapter.MenuOption's icon resource and text.
 */
package com.norreto.sswing.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.sswing.adapter.MainMenuAdapter;
import com.sos.escolar.R;

@Deprecated
public class MainMenuItem {

    private View itemView;
    private ImageView ivIcon;
    private TextView tvTitle;

    public MainMenuItem(View itemView) {

        this.itemView = itemView;
        ivIcon = (ImageView) itemView.findViewById(R.id.list_item_main_menu_icon);
        tvTitle = (TextView) itemView.findViewById(R.id.list_item_main_menu_title);
    }

    public void update(MainMenuAdapter.MenuOption mo) {
        ivIcon.setImageResource(mo.icon);
        tvTitle.setText(mo.text);
    }
}

/*
 * Supplies a list view with menu rows. Each row is described by a MenuOption holding three
 * resource ids: a view id, a drawable and a string. Two fixed option lists are built once when the
 * class loads, one with a single entry and one with two, and the caller chooses which list to
 * show. getView inflates a row and its MainMenuItem holder only when no recycled view is given. It
 * stores the holder as the view's tag, then updates the holder with the option at that position.
 */
package com.norreto.sswing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norreto.sswing.viewholder.MainMenuItem;
import com.sos.escolar.R;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class MainMenuAdapter extends BaseAdapter {
    /**
     * These are shared, mutable static lists, and the constructor keeps the reference it is given,
     * so a change to one affects every adapter showing it.
     */
    public static final List<MenuOption> MENU_OPTION_LIST_STUDENT =new ArrayList<>();
    static{
        MENU_OPTION_LIST_STUDENT.add(new MenuOption(R.id.nav_configuracion,R.drawable.ic_menu_configuracion,R.string.configuracion));
    }

    public List<MenuOption> menuOptionList;
    LayoutInflater layoutInflater;

    public static final List<MenuOption> MENU_OPTION_LIST_TUTOR=new ArrayList<>();
    static{
        MENU_OPTION_LIST_TUTOR.add(new MenuOption(R.id.nav_configuracion,R.drawable.ic_menu_configuracion,R.string.configuracion));
        MENU_OPTION_LIST_TUTOR.add(new MenuOption(R.id.nav_chat_tutor,R.drawable.ic_admin_chat,R.string.chat_tutor));
    }

    public MainMenuAdapter(LayoutInflater layoutInflater, List<MenuOption> menuOptionList){
        this.layoutInflater=layoutInflater;
        this.menuOptionList=menuOptionList;
    }

    @Override
    public int getCount() {
        return menuOptionList.size();
    }

    @Override
    public MenuOption getItem(int position) {
        return menuOptionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainMenuItem mainMenuItem;
        View itemLayout;
        // A non-null convertView is a recycled row whose tag was set here earlier, so the cast
        // back to MainMenuItem holds only while this adapter alone supplies those views.
        if (convertView==null){
            convertView = layoutInflater.inflate(R.layout.list_item_main_menu, parent, false);
            mainMenuItem =new MainMenuItem(convertView);
            convertView.setTag(mainMenuItem);
        }
        else mainMenuItem = (MainMenuItem) convertView.getTag();

        itemLayout=convertView;
        mainMenuItem.update(menuOptionList.get(position));
        return itemLayout;
    }

    /**
     * Holds three int resource ids; nothing here checks that they are valid.
     */
    public static class MenuOption{
        public final int id;
        public final int icon;
        public final int text;

        public MenuOption(int id, int icon, int text) {
            this.id = id;
            this.icon = icon;
            this.text = text;
        }
    }
}

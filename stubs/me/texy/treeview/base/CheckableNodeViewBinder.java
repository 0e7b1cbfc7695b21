/* Stand-in for the TreeView library (not served by a registry): shows a node that can be selected. */
package me.texy.treeview.base;

import android.view.View;

public abstract class CheckableNodeViewBinder extends BaseNodeViewBinder {
    public CheckableNodeViewBinder(View itemView) {
        super(itemView);
    }

    public abstract int getCheckableViewId();
}

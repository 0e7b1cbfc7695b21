/* Stand-in for the TreeView library (not served by a registry): makes the binder of a node's level. */
package me.texy.treeview.base;

import android.view.View;

public abstract class BaseNodeViewFactory {
    public abstract BaseNodeViewBinder getNodeViewBinder(View view, int level);
}

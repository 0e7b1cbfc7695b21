/* Stand-in for the TreeView library (not served by a registry): shows one node. */
package me.texy.treeview.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.texy.treeview.TreeNode;

public abstract class BaseNodeViewBinder extends RecyclerView.ViewHolder {
    public BaseNodeViewBinder(View itemView) {
        super(itemView);
    }

    public abstract int getLayoutId();

    public abstract void bindView(TreeNode node);

    public void onNodeToggled(TreeNode node, boolean expand) {
    }
}

/*
 * Stand-in for the TreeView library (not served by a registry): a list of the tree's shown nodes,
 * where a node with children opens and closes on a click, and a checkable node is selected with
 * its check box.
 */
package me.texy.treeview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.texy.treeview.base.BaseNodeViewBinder;
import me.texy.treeview.base.BaseNodeViewFactory;
import me.texy.treeview.base.CheckableNodeViewBinder;

public class TreeView {
    private final TreeNode root;
    private final BaseNodeViewFactory factory;
    private final RecyclerView view;
    private final List<TreeNode> shown = new ArrayList<>();

    public TreeView(TreeNode root, Context context, BaseNodeViewFactory factory) {
        this.root = root;
        this.factory = factory;
        view = new RecyclerView(context);
        view.setLayoutManager(new LinearLayoutManager(context));
        view.setAdapter(new Adapter());
        refresh();
    }

    public View getView() {
        return view;
    }

    public Collection<TreeNode> getSelectedNodes() {
        List<TreeNode> selected = new ArrayList<>();
        collectSelected(root, selected);
        return selected;
    }

    private static void collectSelected(TreeNode node, List<TreeNode> selected) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected()) {
                selected.add(child);
            }
            collectSelected(child, selected);
        }
    }

    private void refresh() {
        shown.clear();
        addShown(root);
        view.getAdapter().notifyDataSetChanged();
    }

    private void addShown(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            shown.add(child);
            if (child.isExpanded()) {
                addShown(child);
            }
        }
    }

    private class Adapter extends RecyclerView.Adapter<BaseNodeViewBinder> {
        @Override
        public int getItemViewType(int position) {
            return shown.get(position).getLevel();
        }

        @Override
        public BaseNodeViewBinder onCreateViewHolder(ViewGroup parent, int level) {
            int layout = factory.getNodeViewBinder(new View(parent.getContext()), level).getLayoutId();
            View item = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return factory.getNodeViewBinder(item, level);
        }

        @Override
        public void onBindViewHolder(final BaseNodeViewBinder binder, int position) {
            final TreeNode node = shown.get(position);
            binder.bindView(node);
            binder.itemView.setOnClickListener(v -> {
                if (!node.getChildren().isEmpty()) {
                    node.setExpanded(!node.isExpanded());
                    binder.onNodeToggled(node, node.isExpanded());
                    refresh();
                }
            });
            if (binder instanceof CheckableNodeViewBinder) {
                final View check = binder.itemView.findViewById(((CheckableNodeViewBinder) binder).getCheckableViewId());
                ((Checkable) check).setChecked(node.isSelected());
                // A check box click here sets only the node and its subtree and refreshes no rows;
                // the library's tree view also updates the parents' selection and redraws the
                // affected rows.
                check.setOnClickListener(v -> node.setSelected(((Checkable) check).isChecked()));
            }
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }
}

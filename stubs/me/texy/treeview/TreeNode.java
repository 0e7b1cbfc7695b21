/* Stand-in for the TreeView library (not served by a registry): a node of the tree, with its value. */
package me.texy.treeview;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final Object value;
    private final List<TreeNode> children = new ArrayList<>();
    private TreeNode parent;
    private int level = -1;
    private boolean expanded;
    private boolean selected;

    public TreeNode(Object value) {
        this.value = value;
    }

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public Object getValue() {
        return value;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    public void addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
    }

    List<TreeNode> getChildren() {
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    boolean isSelected() {
        return selected;
    }

    /** Selects the node and everything below it. */
    void setSelected(boolean selected) {
        this.selected = selected;
        for (TreeNode child : children) {
            child.setSelected(selected);
        }
    }
}

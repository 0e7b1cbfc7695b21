/*
 * Binds a checkable leaf row of the tree, whose node value must be a Leccion. The row shows the
 * lesson's nombre_leccion and a viewed marker. The check box is reported to the
 * CheckableNodeViewBinder base through getCheckableViewId.
 */
package com.norreto.sswing.view.silabustree;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.sos.core.model.Leccion;
import com.sos.escolar.R;

import me.texy.treeview.TreeNode;
import me.texy.treeview.base.CheckableNodeViewBinder;

public class ThirdLevelNodeViewBinder extends CheckableNodeViewBinder {

    TextView textView;
    ImageView node_viewed;

    public ThirdLevelNodeViewBinder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.node_name_view);
        node_viewed = (ImageView) itemView.findViewById(R.id.node_viewed);
    }

    @Override
    public void bindView(TreeNode node) {
        // The cast throws ClassCastException if a node at this level holds any other value type.
        Leccion l = (Leccion) node.getValue();
        textView.setText(l.nombre_leccion);
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout stays the same
        // whether or not the lesson was viewed.
        node_viewed.setVisibility(l.viewed?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    public int getCheckableViewId() {
        return R.id.checkBox;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_third_level;
    }

}

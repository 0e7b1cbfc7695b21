/*
 * Binds a second-level tree row with the same text and arrow handling as the first level,
 * differing only in the layout it inflates. The arrow rests at 90 degrees when expanded and at 0
 * when collapsed, and onNodeToggled animates between those two angles over 200 ms.
 */
package com.norreto.sswing.view.silabustree;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sos.escolar.R;

import me.texy.treeview.TreeNode;
import me.texy.treeview.base.BaseNodeViewBinder;

public class SecondLevelNodeViewBinder extends BaseNodeViewBinder {

    TextView textView;
    ImageView imageView;

    public SecondLevelNodeViewBinder(View itemView) {
        super(itemView);

        textView = (TextView) itemView.findViewById(R.id.node_name_view);
        imageView = (ImageView) itemView.findViewById(R.id.arrow_img);
    }

    @Override
    public void bindView(TreeNode node) {
        textView.setText(node.getValue().toString());
        // Matches the end angles used in onNodeToggled, so a rebound row looks the same as one
        // that was just toggled.
        imageView.setRotation(node.isExpanded() ? 90 : 0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_second_level;
    }

    @Override
    public void onNodeToggled(TreeNode node, boolean expand) {
        if (expand) {
            imageView.animate().rotation(90).setDuration(200).start();
        } else {
            imageView.animate().rotation(0).setDuration(200).start();
        }
    }
}

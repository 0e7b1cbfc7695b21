/*
 * Chooses the view binder for each depth of the lessons' tree.
 */
package com.norreto.sswing.view.silabustree;

import android.view.View;

import me.texy.treeview.base.BaseNodeViewBinder;
import me.texy.treeview.base.BaseNodeViewFactory;

/**
 * The binders of the lessons' tree: categories, courses and lessons.
 */
public class MyNodeViewFactory extends BaseNodeViewFactory {
    @Override
    public BaseNodeViewBinder getNodeViewBinder(View view, int level) {
        // Level 0 gets the first-level binder and level 1 the second. Every deeper level (2, 3 and
        // on) gets the third-level binder.
        switch (level) {
            case 0:
                return new FirstLevelNodeViewBinder(view);
            case 1:
                return new SecondLevelNodeViewBinder(view);
            default:
                return new ThirdLevelNodeViewBinder(view);
        }
    }
}

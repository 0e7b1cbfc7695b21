/*
 * Stand-in for RapidFloatingActionButton's layout (not served by a registry): a FrameLayout that
 * shows or hides the content of its button.
 */
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class RapidFloatingActionLayout extends FrameLayout {
    private View content;

    public RapidFloatingActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setContent(View content) {
        this.content = content;
        content.setVisibility(GONE);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    public boolean isExpanded() {
        return content != null && content.getVisibility() == VISIBLE;
    }

    public void expandContent() {
        content.setVisibility(VISIBLE);
    }

    public void collapseContent() {
        content.setVisibility(GONE);
    }
}

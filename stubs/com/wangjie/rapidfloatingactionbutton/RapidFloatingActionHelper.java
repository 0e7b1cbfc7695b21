/* Stand-in for RapidFloatingActionButton's helper (not served by a registry): the button toggles the content. */
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.view.View;

public class RapidFloatingActionHelper {
    private final RapidFloatingActionLayout layout;
    private final RapidFloatingActionButton button;
    private final View content;

    public RapidFloatingActionHelper(Context context, RapidFloatingActionLayout layout, RapidFloatingActionButton button, View content) {
        this.layout = layout;
        this.button = button;
        this.content = content;
    }

    public RapidFloatingActionHelper build() {
        layout.setContent(content);
        button.setOnClickListener(v -> toggleContent());
        return this;
    }

    /**
     * This stub shows or hides the content at once, while the library animates expanding and
     * collapsing.
     */
    public void toggleContent() {
        if (layout.isExpanded()) {
            layout.collapseContent();
        } else {
            layout.expandContent();
        }
    }
}

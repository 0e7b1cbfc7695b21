/*
 * Stand-in for the UI template's icon TextView (not served by a registry): a TextView that shows
 * its icon characters in the default font.
 */
package com.csform.android.uiapptemplate.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MaterialDesignIconsTextView extends TextView {
    public MaterialDesignIconsTextView(Context context) {
        super(context);
    }

    public MaterialDesignIconsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

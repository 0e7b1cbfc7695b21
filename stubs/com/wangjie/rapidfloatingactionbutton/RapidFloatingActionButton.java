/* Stand-in for RapidFloatingActionButton's button (not served by a registry). */
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

public class RapidFloatingActionButton extends FloatingActionButton {
    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

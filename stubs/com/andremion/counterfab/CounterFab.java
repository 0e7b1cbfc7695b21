/* Stand-in for CounterFab (not served by a registry): a FloatingActionButton that keeps a count. */
package com.andremion.counterfab;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

public class CounterFab extends FloatingActionButton {
    private int count;

    public CounterFab(Context context) {
        super(context);
    }

    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        // Unlike the library, no count badge is drawn here.
        setContentDescription(String.valueOf(this.count));
    }

    public void increase() {
        setCount(count + 1);
    }
}

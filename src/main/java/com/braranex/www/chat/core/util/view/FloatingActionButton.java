/*
 * A floating action button that passes every touch to a gesture detector, with itself as the
 * listener, before normal button handling. The first down gesture records the button's starting X.
 * Horizontal scroll events that meet the condition push it 10 px right each, and a fling snaps it
 * back to the recorded X. The recorded position and the first-down flag persist across gestures
 * for the life of the view.
 */
package com.braranex.www.chat.core.util.view;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class FloatingActionButton extends android.support.design.widget.FloatingActionButton implements GestureDetector.OnGestureListener {
    private GestureDetectorCompat detectorCompat;
    /**
     * The starting X recorded on the first down. isFirst keeps later gestures from overwriting it.
     */
    private float positionIntX = 0;
    private boolean isFirst = true;

    public FloatingActionButton(Context context) {
        super(context);
        // Each constructor creates the detector, so onTouchEvent has one whichever constructor
        // inflation uses.
        detectorCompat = new GestureDetectorCompat(context, this);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        detectorCompat = new GestureDetectorCompat(context, this);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        detectorCompat = new GestureDetectorCompat(context, this);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        Log.d(FloatingActionButton.class.getSimpleName(), "onDown");
        // Only the very first down records a position, so every later fling returns the button to
        // that first spot.
        if (isFirst) {
            positionIntX = getX();
            isFirst = false;
            Log.d(FloatingActionButton.class.getSimpleName() + " positionIntX", Float.toString(getX()));
        }
        // Returning true from onDown is what makes the gesture detector go on delivering scroll
        // and fling events for this gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        Log.d(FloatingActionButton.class.getSimpleName(), "onShowPress");

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        Log.d(FloatingActionButton.class.getSimpleName(), "onSingleTapUp");
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
        Log.d(FloatingActionButton.class.getSimpleName(), "onScroll" + " motionEvent" + Integer.toString(motionEvent.getAction()));
        Log.d(FloatingActionButton.class.getSimpleName(), "onScroll" + " motionEvent1" + Integer.toString(motionEvent1.getAction()));
        Log.d(FloatingActionButton.class.getSimpleName(), "onScroll" + " V ->" + Float.toString(distanceX));
        Log.d(FloatingActionButton.class.getSimpleName(), "onScroll" + " V1->" + Float.toString(distanceY));
        Log.d(FloatingActionButton.class.getSimpleName(), "onScroll" + " x" + Float.toString(this.getX()));
        // distanceX is the previous X minus the current X, so a rightward drag gives a negative
        // value. With distanceY 0, distanceX -5 and positionIntX 200, the button moves 10 px
        // right. A value of -12 does not move it.
        if (0 == distanceY && -9 <= distanceX && distanceX <= positionIntX) {
            this.setX(this.getX() + 10);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        Log.d(FloatingActionButton.class.getSimpleName(), "onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
        Log.d(FloatingActionButton.class.getSimpleName(), "onFling");
        // Any fling, in any direction, puts the button back at the recorded starting X.
        setX(positionIntX);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        this.detectorCompat.onTouchEvent(motionEvent);
        // The detector sees the event first, and then the superclass handles clicks and pressed
        // state and supplies the return value.
        return super.onTouchEvent(motionEvent);
    }

}

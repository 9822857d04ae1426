/*
 * Declares drag, pinch-scale, touch and release callbacks; each returns a boolean.
 */
package com.torvovex.arlibrary.vuforia.render;

import android.view.MotionEvent;

public interface ArTouchable {
    boolean onDrag(float dx, float dy);

    boolean onScale(float factor);

    boolean onTouch(MotionEvent motionEvent);

    boolean onTouchRelease(MotionEvent motionEvent);
}

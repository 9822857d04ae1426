/*
 * Reads and writes its X position as a fraction of a fixed width: 0.5 with a width of 1080 gives X
 * = 540.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torvovex.torvovex.app.AppUtils;

public class SlidingLinearLayout extends LinearLayout {
    /**
     * Read once when the class loads, so AppUtils.screenWidth must be set first; if it is 0, both
     * accessors use 0.
     */
    private static final int slideWidth = AppUtils.screenWidth;

    public SlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getFractionX() {
        if (slideWidth == 0) {
            return 0.0F;
        }
        return getX() / slideWidth;
    }

    public void setFractionX(float fraction) {
        float translate = 0.0F;
        if (SlidingLinearLayout.slideWidth > 0) {
            translate = fraction * SlidingLinearLayout.slideWidth;
        }
        setX(translate);
    }
}

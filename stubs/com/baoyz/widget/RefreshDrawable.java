package com.baoyz.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the refresh drawable of the pull-to-refresh library: what the layout
 * shows above its content while it is pulled and while it refreshes.
 */
public abstract class RefreshDrawable extends Drawable implements Animatable {
    private final PullRefreshLayout layout;

    public RefreshDrawable(Context context, PullRefreshLayout layout) {
        this.layout = layout;
    }

    public PullRefreshLayout getRefreshLayout() {
        return layout;
    }

    /** The colours to draw with. */
    public abstract void setColorSchemeColors(int[] colors);

    /** How far the pull has gone, 1 at the offset where a release refreshes. */
    public abstract void setPercent(float percent);

    /** The content moved down by this many pixels (up when negative). */
    public abstract void offsetTopAndBottom(int offset);

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

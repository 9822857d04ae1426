/*
 * List view whose header image stretches when the user pulls past the top and springs back on
 * release. The image is handed in with setParallaxImageView; on the next layout its current height
 * becomes minHeight and a maxHeight is derived from the drawable's shape and zoomRatio. Overscroll
 * grows or shrinks the image between these bounds, scrolling up shrinks it while its parent moves
 * off the top, and lifting the finger animates it back to minHeight.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvovex.torvovex.app.DensityUtils;

public class ParallaxListView extends ListView implements AbsListView.OnScrollListener {
    private int defaultHeight;
    /**
     * -1 means not yet measured; updateHeights fills both once.
     */
    private int maxHeight = -1;
    private int minHeight = -1;
    private ImageView parallaxImageView;
    private double zoomRatio;
    private OverScrollListener overScrollListener = new OverScrollListener() {
        public boolean onOverScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            // Only touch-driven overscroll while the image is within maxHeight is handled here.
            if (parallaxImageView.getHeight() <= maxHeight && isTouchEvent) {
                // Pulling down grows the image by half the drag, capped at maxHeight: height 400
                // with deltaY -30 becomes 415. Returning false still lets the list run its own
                // overscroll.
                if (deltaY < 0) {
                    int newHeight = deltaY / 2;
                    if (parallaxImageView.getHeight() - newHeight < minHeight) {
                        return false;
                    }
                    parallaxImageView.getLayoutParams().height = parallaxImageView.getHeight() - newHeight < maxHeight ? parallaxImageView.getHeight() - newHeight : maxHeight;
                    parallaxImageView.requestLayout();
                    return false;
                } else if (parallaxImageView.getHeight() > minHeight) {
                    parallaxImageView.getLayoutParams().height = parallaxImageView.getHeight() - deltaY > minHeight ? parallaxImageView.getHeight() - deltaY : minHeight;
                    parallaxImageView.requestLayout();
                    return true;
                }
            }
            return false;
        }
    };
    private TouchListener touchListener = new TouchListener() {
        public void onTouchEvent(MotionEvent event) {
            // On release, if the image is at least minHeight, it animates back to
            // minHeight over 300 ms.
            if (event.getAction() == MotionEvent.ACTION_UP && minHeight - 1 < parallaxImageView.getHeight()) {
                HeightAnimation heightAnimation = new HeightAnimation(parallaxImageView, minHeight);
                heightAnimation.setDuration(300);
                parallaxImageView.startAnimation(heightAnimation);
            }
        }
    };

    public ParallaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void updateHeights(double zoomRatio) {
        // Runs once, so setZoomRatio must come before the first layout with an image, and the
        // image must already have a drawable.
        if (minHeight != -1 || parallaxImageView == null) {
            return;
        }
        minHeight = parallaxImageView.getHeight();
        if (minHeight <= 0) {
            minHeight = defaultHeight;
        }
        // maxHeight is the drawable's height when scaled to the view's width, times zoomRatio if
        // above 1: a 1080 x 720 drawable in a 540 px view gives 360, and zoom 1.5 gives 540.
        double drawableScale = (double) parallaxImageView.getDrawable().getIntrinsicWidth() / parallaxImageView.getWidth();
        maxHeight = (int) (((double) parallaxImageView.getDrawable().getIntrinsicHeight() / drawableScale) * (zoomRatio > 1.0d ? zoomRatio : 1.0d));
    }

    private void initView(Context context) {
        defaultHeight = DensityUtils.dpToPx(context, 200.0F);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateHeights(zoomRatio);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (parallaxImageView == null ) {
            return;
        }
        View parenView = (View) parallaxImageView.getParent();
        // While the image's parent is scrolled above the top padding, the image shrinks by that
        // distance, not below minHeight, and the parent is laid out again at top 0.
        if (parenView.getTop() < getPaddingTop() && parallaxImageView.getHeight() > minHeight) {
            parallaxImageView.getLayoutParams().height = Math.max(parallaxImageView.getHeight() - (getPaddingTop() - parenView.getTop()), minHeight);
            parenView.layout(parenView.getLeft(), 0, parenView.getRight(), parenView.getHeight());
            parallaxImageView.requestLayout();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The touch listener only observes; the event still reaches the list.
        touchListener.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return overScrollListener.onOverScroll(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) || super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    private interface OverScrollListener {
        boolean onOverScroll(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
    }

    private interface TouchListener {
        void onTouchEvent(MotionEvent event);
    }

    public void setParallaxImageView(ImageView parallaxImageView) {
        this.parallaxImageView = parallaxImageView;
        this.parallaxImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setZoomRatio(double zoom) {
        zoomRatio = zoom;
    }

    public static class HeightAnimation extends Animation {
        View view;
        int targetHeight;
        int startHeight;
        int heightDelta;

        protected HeightAnimation(View view, int targetHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            startHeight = view.getHeight();
            heightDelta = this.targetHeight - this.startHeight;
        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Height at time t is target - delta * (1 - t): from 600 to 400, delta is -200 and t =
            // 0.5 gives 500.
            int newHeight = (int) (this.targetHeight - this.heightDelta * (1.0f - interpolatedTime));
            this.view.getLayoutParams().height = newHeight;
            this.view.requestLayout();
        }
    }
}

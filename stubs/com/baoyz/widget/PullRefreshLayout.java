/*
 * Moves its first child down by half the drag, capped at twice a 64 dp final offset, and draws the
 * refresh drawable behind it while the offset is above zero. Unlike the library, which animates
 * the content to and from the refresh offset, it jumps straight to each new offset.
 */
package com.baoyz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stand-in for the pull-to-refresh library: a layout around one scrolling view. Pulling that view
 * down from its top past the final offset and letting go starts a refresh and calls the listener;
 * setRefreshing(false) ends it.
 */
public class PullRefreshLayout extends ViewGroup {
    private final int finalOffset;
    private final int touchSlop;
    private RefreshDrawable refreshDrawable;
    private Runnable refreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float startY;
    private int offset;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        finalOffset = (int) (64 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener::onRefresh;
    }

    public void setRefreshDrawable(RefreshDrawable drawable) {
        refreshDrawable = drawable;
        drawable.setCallback(this);
        drawable.setBounds(0, 0, getWidth(), getHeight());
    }

    public int getFinalOffset() {
        return finalOffset;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // There is no animation here: the content is moved to the target offset in one step.
        moveTo(refreshing ? finalOffset : 0);
        if (refreshDrawable == null) return;
        if (refreshing) {
            refreshDrawable.start();
        } else {
            refreshDrawable.stop();
        }
    }

    private View target() {
        return getChildAt(0);
    }

    private void moveTo(int newOffset) {
        int delta = newOffset - offset;
        offset = newOffset;
        if (target() != null) target().offsetTopAndBottom(delta);
        if (refreshDrawable != null) refreshDrawable.offsetTopAndBottom(delta);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (target() != null) {
            target().measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (target() != null) {
            int top = getPaddingTop() + offset;
            target().layout(getPaddingLeft(), top, getPaddingLeft() + target().getMeasuredWidth(), top + target().getMeasuredHeight());
        }
        if (refreshDrawable != null) refreshDrawable.setBounds(0, 0, r - l, b - t);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (refreshDrawable != null && offset > 0) refreshDrawable.draw(canvas);
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == refreshDrawable || super.verifyDrawable(who);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing || target() == null || target().canScrollVertically(-1)) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - startY > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The content follows half the finger's way, up to twice the final offset.
                moveTo((int) Math.max(0, Math.min(2 * finalOffset, (ev.getY() - startY) / 2)));
                if (refreshDrawable != null) refreshDrawable.setPercent((float) offset / finalOffset);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (offset >= finalOffset) {
                    setRefreshing(true);
                    if (refreshListener != null) refreshListener.run();
                } else {
                    // A pull released short of the final offset snaps back at once, with no
                    // animation back to the top.
                    moveTo(0);
                }
                break;
        }
        return true;
    }
}

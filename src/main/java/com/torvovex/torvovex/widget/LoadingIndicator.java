/*
 * Draws a spinner: a disc whose alpha follows the arc length, and a stroked arc that grows from
 * the top to a full circle and then shrinks from its tail. One ValueAnimator drives it from 0 to
 * 720 every 2 seconds. The animator starts in init, and detach, attach and setVisibility stop and
 * restart it.
 */
package com.torvovex.torvovex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torvovex.www.R;

public class LoadingIndicator extends View {
    private ValueAnimator animator;
    private int centerX;
    private int centerY;
    private float startAngle;
    private float sweepAngle;
    /**
     * Both sizes are static, so each instance's init overwrites them for all instances.
     */
    private static float strokeWidth = 10;
    private static float indicatorSize = 40;
    private Paint fillPaint;
    private Paint strokePaint;
    private RectF arcBounds;
    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);

    }

    private void init(Context context){
        indicatorSize = context.getResources().getDimensionPixelSize(R.dimen.loading_size);
        strokeWidth = indicatorSize/4;
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#C3C3C3"));
        fillPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.parseColor("#C3C3C3"));
        strokePaint.setAntiAlias(true);
        animator = ValueAnimator.ofFloat(0,720);
        animator.setDuration(2000);
        // 100000 repeats of 2 s each keep it running for about 55 hours.
        animator.setRepeatCount(100000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                // The first half grows the sweep from the top. The second half moves the start
                // forward while the sweep shrinks. At v = 540 the sweep is 180 and the start is
                // 90, so the arc runs from the bottom, round the left side, to the top.
                if (v > 360){
                    sweepAngle = 720-v;
                    startAngle = v + -90 - 360;
                }else{
                    sweepAngle = v;
                    startAngle = -90;
                }
                // Alpha is sweep/320*100: 0 at rest, 100 at 320 degrees, and up to 112 at a full
                // circle.
                fillPaint.setAlpha((int)(sweepAngle/320*100.0f));
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts what a detach ended, when shown.
        if (getVisibility() == VISIBLE) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A running animator would keep this view, and with it the activity, in memory.
        animator.end();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Geometry is fixed on the first draw. centerY reuses the width, so the spinner sits
        // width/2 from the top whatever the height. With loading_size 40 px, the disc radius is
        // 20, the arc radius 40 and the stroke 10.
        if(arcBounds == null){
            centerX = getWidth() /2;
            centerY = centerX;
            arcBounds = new RectF((centerX - indicatorSize),(centerY - indicatorSize), (centerX+indicatorSize),(centerY+indicatorSize));

        }
        canvas.save();
        canvas.drawCircle(centerX,centerY,indicatorSize/2,fillPaint);
        canvas.drawArc(arcBounds,startAngle,sweepAngle,false,strokePaint);
        canvas.restore();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if(visibility == VISIBLE){
            animator.start();
        }else{
            // end() jumps to 720, which leaves a zero sweep and a transparent disc.
            animator.end();
        }
    }
}

/*
 * Draws a pull-to-refresh indicator made of a grey dot inside a grey arc ring. While the user
 * drags, setPercent sets the arc's sweep to match the pull. Once started, one ValueAnimator makes
 * the arc grow and shrink in a loop. All of these write shared angle, alpha and offset fields that
 * draw reads.
 */
package com.torvovex.torvovex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.baoyz.widget.PullRefreshLayout;
import com.baoyz.widget.RefreshDrawable;
import com.torvovex.www.R;

public class ArcLoadingDrawable extends RefreshDrawable {

    private float strokeWidth = 10;
    private float diameter = 40;

    private Paint circlePaint;
    private Paint arcPaint;

    // Animation
    private ValueAnimator animator;
    private boolean running;
    private float sweepAngle;
    private float startAngle;

    // Position
    private float centerX;
    private float centerY;
    /**
     * Running sum of offsetTopAndBottom deltas; draw puts the centre at this value minus half the
     * layout's final offset.
     */
    private float offset;

    public ArcLoadingDrawable(Context context, PullRefreshLayout layout) {
        super(context, layout);

        diameter = context.getResources().getDimensionPixelSize(R.dimen.loading_size);
        strokeWidth = diameter / 4;

        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#C3C3C3"));
        circlePaint.setAntiAlias(true);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.parseColor("#C3C3C3"));
        arcPaint.setAntiAlias(true);

        // One cycle goes from 0 to 720 over two seconds. Up to 360 the arc grows clockwise from
        // the top. Past 360 its tail advances while its head stays at the top, since start + sweep
        // = -90 + value - 360 + 720 - value = -90. At 540 the start is 90 and the sweep is 180,
        // which is the lower half.
        animator = ValueAnimator.ofFloat(0, 360 * 2);
        animator.setDuration(2000);
        animator.setRepeatCount(100000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                if (value > 360) {
                    sweepAngle = 360 * 2 - value;
                    startAngle = -90 + value - 360;
                } else {
                    sweepAngle = value;
                    startAngle = -90;
                }

                // Dot alpha follows the sweep: 320 degrees gives 100, 360 gives 112, and an empty
                // arc gives 0.
                circlePaint.setAlpha((int) (sweepAngle / 320 * 100));

                invalidateSelf();
            }
        });
    }

    @Override
    public void setColorSchemeColors(int[] colors) {
    }

    @Override
    public void setPercent(float percent) {
        // Dragging overrides a running loop, so the arc shows the pull.
        if (animator.isRunning())
            animator.end();

        startAngle = -90;
        // Example: percent 0.5 gives a half ring from the top and alpha 56; a negative pull
        // becomes an empty arc.
        sweepAngle = 360 * percent;
        if (sweepAngle < 0)
            sweepAngle = 0;

        circlePaint.setAlpha((int) (sweepAngle / 320 * 100));
        invalidateSelf();
    }

    @Override
    public void offsetTopAndBottom(int delta) {
        offset += delta;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        centerX = getRefreshLayout().getWidth() / 2.0f;
        centerY = offset - getRefreshLayout().getFinalOffset() / 2.0f;

        canvas.save();

        canvas.drawCircle(centerX, centerY, diameter / 2, circlePaint);

        // The bounds use the diameter as the radius, twice the dot's radius, so the ring of width
        // diameter/4 stays clear of the dot.
        RectF rect = new RectF(centerX - diameter, centerY - diameter, centerX + diameter, centerY + diameter);
        canvas.drawArc(rect, startAngle, sweepAngle, false, arcPaint);

        canvas.restore();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void start() {
        animator.start();
        running = true;
    }

    @Override
    public void stop() {
        animator.end();
        running = false;
    }
}

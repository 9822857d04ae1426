/*
 * Draws two pulsing marks, each a filled disc inside a ring, placed left and right of centre. Two
 * ValueAnimators drive leftScale and rightScale, and the second starts 250 ms later so the pulses
 * alternate. setVisibility starts or ends both, and detaching ends them for good.
 */
package com.torvovex.torvovex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torvovex.www.R;

public class LoadingIndicator2 extends View{
    private ValueAnimator scaleAnimator;
    private ValueAnimator delayedScaleAnimator;
    private float leftScale = 1.0f;
    private float rightScale = 1.0f;
    /**
     * Static, so the last init sets these for every instance.
     */
    private static float ringStrokeWidth = 10;
    private static float baseRadius = 40;
    private static float ringOffset = 60;
    private Paint fillPaint;
    private Paint strokePaint;
    public LoadingIndicator2(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context){
        baseRadius = context.getResources().getDimensionPixelSize(R.dimen.loading_size) / 2.0f;
        ringStrokeWidth = baseRadius/3;
        // With loading_size 40 px: base radius 20, ring stroke about 6.7, and centres 30 px either
        // side of the middle.
        ringOffset = baseRadius * 1.5f;
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#E9E9E9"));
        fillPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(ringStrokeWidth);
        strokePaint.setColor(Color.parseColor("#E9E9E9"));
        strokePaint.setAntiAlias(true);
        // Five values give four 250 ms steps over 1000 ms: grow to 1.4, shrink back, then rest for
        // 500 ms.
        scaleAnimator = ValueAnimator.ofFloat(1,1.4f,1,1,1);
        scaleAnimator.setDuration(1000);
        scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                leftScale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        scaleAnimator.start();
        delayedScaleAnimator = ValueAnimator.ofFloat(1,1.4f,1,1,1);
        // The start delay applies once, before the first run; repeats follow at once, which keeps
        // the right pulse 250 ms behind the left.
        delayedScaleAnimator.setStartDelay(250);
        delayedScaleAnimator.setDuration(1000);
        delayedScaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        delayedScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rightScale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        delayedScaleAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends both animators while they are still set, then drops them. After that setVisibility
        // returns early, so a later VISIBLE does not restart the pulse.
        setVisibility(GONE);
        scaleAnimator = null;
        delayedScaleAnimator = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getWidth() /2;
        int centerY = getHeight() / 2;
        float leftRadius = leftScale * baseRadius;
        float rightRadius = rightScale * baseRadius;
        canvas.save();
        // The stroke paint is shared, so its width is reset before each ring and thickens with
        // that side's pulse.
        strokePaint.setStrokeWidth(ringStrokeWidth*leftScale);
        // Each disc has half its ring's radius: 10 to 14 px against a ring of 20 to 28 px at base
        // radius 20.
        canvas.drawCircle(centerX-ringOffset,centerY,leftRadius/2,fillPaint);
        canvas.drawCircle(centerX-ringOffset,centerY,leftRadius,strokePaint);
        strokePaint.setStrokeWidth(ringStrokeWidth*rightScale);
        canvas.drawCircle(centerX+ringOffset,centerY,rightRadius/2,fillPaint);
        canvas.drawCircle(centerX+ringOffset,centerY,rightRadius,strokePaint);
        canvas.restore();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The animators are null after detach, so from then on a visibility change only affects
        // the view itself.
        if(scaleAnimator == null){
            return;
        }

        if(visibility == VISIBLE){
            scaleAnimator.start();
            delayedScaleAnimator.start();
        }else{


            scaleAnimator.end();
            delayedScaleAnimator.end();

        }

    }
}

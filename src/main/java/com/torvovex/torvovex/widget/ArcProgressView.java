/*
 * Draws a coloured sector that starts at the top and sweeps clockwise by progress times a full
 * turn. After setStrokeWidth it draws an open arc outline instead.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgressView extends View {
    private RectF arcBounds;
    private float progress = 0.7f;
    private boolean useCenter = true;
    private float inset = 0;
    private Paint paint = new Paint();
    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#e96060"));
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (arcBounds == null) {
            // Bounds are computed once, on the first draw, so a later size change or
            // setStrokeWidth call no longer moves them.
            arcBounds = new RectF((0 + inset), (0 + inset), getWidth() - inset, getHeight() - inset);
        }
        // -90 degrees is twelve o'clock; the default progress 0.7 sweeps 252 degrees.
        canvas.drawArc(arcBounds, -90f, 360f*progress, useCenter, paint);
    }

    public void setColor(String color){
        paint.setColor(Color.parseColor(color));
    }

    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setStrokeWidth(float width){
        // Half the stroke is inset on each side so the whole stroke stays inside the view.
        inset = width/2.0f;
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        useCenter = false;
    }
}

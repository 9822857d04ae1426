/*
 * Animated scanner overlay redrawn about every 20 ms. Each frame tints the view, then draws a
 * drifting grid, a pulsing hexagon partly erased by a rotating arc, a mask bitmap and a moving
 * scan line, in that order. The geometry is fixed on the first frame that sees a zero width, and
 * each draw step advances its own counters in fields, so the animation moves one step per onDraw
 * call.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torvovex.torvovex.app.DensityUtils;
import com.torvovex.www.R;

public class NewScanView extends RelativeLayout {
    private static int lineSpacing = 200;
    private int arcSweep;
    private int arcStart;
    private Paint arrowPaint;
    private Path arrowPath;
    private int alpha = 100;
    private int counter;
    private Paint framePaint;
    private Rect frameRect;
    private Paint gridPaint;
    private int gridShift;
    private int incrementAlpha;
    private RectF mArcRect;
    private Paint maskPaint;
    private Bitmap maskImage;
    private Rect mSourceRect;
    private int scanLinePosition;
    private int viewHeight;
    private int viewWidth;
    /**
     * DST_OUT keeps the destination only where the source is transparent, so anything drawn with
     * maskPaint cuts holes instead of painting.
     */
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    public NewScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout draws itself only when told to, even without a background.
        setWillNotDraw(false);
        initPaints(context);
    }

    private void initPaints(Context context) {
        framePaint = new Paint();
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStrokeWidth(DensityUtils.dpToPx(context, 2.0F));
        framePaint.setColor(Color.WHITE);
        framePaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setStrokeWidth(1.0F);
        gridPaint.setColor(Color.argb(125, 255, 255, 255));
        gridPaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(clearMode);

        arrowPaint = new Paint();
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setStrokeWidth(DensityUtils.dpToPx(context, 10.0F));
        arrowPaint.setColor(Color.RED);
        arrowPaint.setAntiAlias(true);
    }

    private void drawArrow(Canvas canvas) {
        // Draws into an offscreen layer, so the DST_OUT arc erases
        // only the hexagon and not the tint beneath it.
        canvas.saveLayer(0.0F, 0.0F, this.viewWidth, this.viewHeight, null, Canvas.ALL_SAVE_FLAG);
        // Hexagon built once from frameRect: top and bottom vertices at the horizontal centre, the
        // four side vertices at a quarter and three quarters of its height, each inset from the
        // frame edge by inset.
        if (arrowPath == null) {
            int fromLeft = frameRect.left;
            int fromTop = frameRect.top;
            float size = frameRect.right - frameRect.left;
            float centerX = size / 2.0F;
            float gap = size / 4.0F / (float) Math.tan(0.5235987305641174D);
            float inset = centerX - gap;
            arrowPath = new Path();
            arrowPath.moveTo(centerX + fromLeft, fromTop);
            arrowPath.lineTo(fromLeft + size - inset, size / 4.0F + fromTop);
            arrowPath.lineTo(fromLeft + size - inset, 3.0F * size / 4.0F + fromTop);
            arrowPath.lineTo(centerX + fromLeft, fromTop + size);
            arrowPath.lineTo(fromLeft + inset, 3.0F * size / 4.0F + fromTop);
            arrowPath.lineTo(fromLeft + inset, size / 4.0F + fromTop);
            arrowPath.close();
        }
        // Alpha bounces between 10 and 100 in steps of 2; it starts at 100 with a zero step, so
        // the first frame turns it downward.
        if (this.alpha <= 10) {
            incrementAlpha = 2;
        } else if (this.alpha >= 100) {
            incrementAlpha = -2;
        }
        this.alpha += incrementAlpha;
        arrowPaint.setAlpha(this.alpha);
        canvas.drawPath(this.arrowPath, arrowPaint);
        // Erases a pie of 360 - arcSweep degrees from the offset angle, leaving arcSweep degrees
        // of hexagon visible.
        canvas.drawArc(this.mArcRect, 360 - arcStart - 90, 360 - arcSweep, true, maskPaint);
        // A 90-frame cycle: frames 1-30 grow the sweep by 6 up to 180 degrees, 31-60 rotate the
        // start by 6 up to 180, 61-90 rotate on to 360 while shrinking the sweep to 0, and frame
        // 91 resets all three.
        counter += 1;
        if (this.counter <= 30) {
            arcSweep += 6;
        } else if (this.counter <= 60) {
            arcStart += 6;
        } else {
            arcStart += 6;
            arcSweep -= 6;
        }
        if (this.counter > 90) {
            arcSweep = 0;
            arcStart = 0;
            counter = 0;
        }
        canvas.restore();
    }

    private void drawMask(Canvas canvas) {
        // Scales the whole bitmap into frameRect; through maskPaint its opaque pixels remove what
        // lies beneath instead of covering it.
        canvas.drawBitmap(maskImage, mSourceRect, frameRect, maskPaint);
    }

    private void drawScanLine(Canvas canvas) {
        canvas.drawLine(0.0F, scanLinePosition, viewWidth, scanLinePosition, framePaint);
        // Moves 20 px per frame and wraps to the top once it reaches the bottom.
        scanLinePosition += 20;
        if (this.scanLinePosition >= this.viewHeight) {
            scanLinePosition = 0;
        }
    }

    private void drawGrid(Canvas canvas) {
        // Line n sits n times (lineSpacing + gridShift) from the centre, so outer lines drift
        // faster, and horizontal ones twice as fast. The count depends on lineSpacing alone: a
        // 1080 px width gives offsetX 540 and i from 0 to 2, so the centre line plus two pairs.
        gridShift += 3;
        int offsetX = viewWidth / 2;
        for (int i = 0; offsetX - i * lineSpacing > 0; i += 1) {
            if (i == 0) {
                canvas.drawLine(offsetX, 0.0F, offsetX, viewHeight, gridPaint);
            } else {
                float left = offsetX - lineSpacing * i - gridShift * i;
                canvas.drawLine(left, 0.0F, left, viewHeight, gridPaint);
                float right = offsetX + lineSpacing * i + gridShift * i;
                canvas.drawLine(right, 0.0F, right, viewHeight, gridPaint);
            }
        }
        int offsetY = (frameRect.top + frameRect.bottom) / 2;
        for (int j = 0; offsetY - j * lineSpacing > 0; j += 1) {
            if (j == 0) {
                canvas.drawLine(0.0F, offsetY, viewWidth, offsetY, gridPaint);
            } else {
                float top = offsetY - lineSpacing * j - gridShift * j * 2;
                canvas.drawLine(0.0F, top, viewWidth, top, gridPaint);
                float bottom = offsetY + lineSpacing * j + gridShift * j * 2;
                canvas.drawLine(0.0F, bottom, viewWidth, bottom, gridPaint);
            }
        }
        if (gridShift >= lineSpacing) {
            gridShift = 0;
        }
    }

    protected void onDraw(Canvas canvas) {
        // With a 1000 x 1600 view, marginX is 100, the square frame is 800 wide, top is (1600 -
        // 800) / 2 - 100 = 300, so frameRect is (100, 300, 900, 1100) and the arc rect reaches 50
        // px beyond it.
        if (viewWidth == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            maskImage = BitmapFactory.decodeResource(getResources(), R.mipmap.mask_scan);
            mSourceRect = new Rect(0, 0, maskImage.getWidth(), maskImage.getHeight());
            int marginX = (int) (viewWidth * 0.1F);
            int size = this.viewWidth - marginX * 2;
            int top = (viewHeight - size) / 2 - marginX;
            int bottom = size + top;
            frameRect = new Rect(marginX, top, viewWidth - marginX, bottom);
            mArcRect = new RectF(marginX - 50, top - 50, viewWidth - marginX + 50, bottom + 50);
        }
        canvas.drawColor(Color.argb(120, 0, 0, 0));
        drawGrid(canvas);
        drawArrow(canvas);
        drawMask(canvas);
        drawScanLine(canvas);
        // Schedules the next frame, so the animation keeps going while the view is drawn.
        postInvalidateDelayed(20L);
    }
}

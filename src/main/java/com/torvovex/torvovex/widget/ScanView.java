/*
 * Layout that dims everything outside its scan box child with translucent black and slides the
 * scan line inside that box up and down. The dimming paths and the line animation are set up on
 * the first draw, once the box has been laid out; later draws reuse the paths.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.torvovex.www.R;

public class ScanView extends LinearLayout {
    private Path outerPath;
    private Path innerPath;
    private Paint maskPaint;

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        maskPaint = new Paint();
        maskPaint.setColor(Color.argb(100, 0, 0, 0));
    }

    public void startScanAnimation(View parent) {
        View scanBox = parent;
        if (parent == null) {
            scanBox = findViewById(R.id.activity_scan_box);
        }
        View scanLine = scanBox.findViewById(R.id.activity_scan_line);
        // Travels the box height minus the line height, so the line stops at the bottom edge: a
        // 600 px box and 4 px line give 596 px, taking 2 s each way.
        TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, (scanBox.getHeight() - scanLine.getHeight()));
        animation.setDuration(2000L);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        scanLine.clearAnimation();
        scanLine.startAnimation(animation);
    }

    protected void onDraw(Canvas canvas) {
        if (outerPath == null) {
            View scanBox = findViewById(R.id.activity_scan_box);
            int width = getRight() - getLeft();
            int height = getBottom() - getTop();
            outerPath = new Path();
            outerPath.addRect(0.0F, 0.0F, width, height, Path.Direction.CCW);
            innerPath = new Path();
            // Uses the box's position within its parent, which matches this view's coordinates
            // only when the box is a direct child.
            innerPath.addRect(scanBox.getLeft(),
                    scanBox.getTop(),
                    scanBox.getRight(),
                    scanBox.getBottom(),
                    Path.Direction.CCW);
            // Started once; the line animation runs on by itself.
            startScanAnimation(null);
        }
        canvas.save();
        // Clipping out the box keeps it clear while the rest of the view is dimmed.
        canvas.clipPath(innerPath, Region.Op.DIFFERENCE);
        canvas.drawPath(outerPath, maskPaint);
        canvas.restore();
    }
}

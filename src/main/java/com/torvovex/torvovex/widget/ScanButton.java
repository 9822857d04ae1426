/*
 * Scan button made of two full-size stacked layers: a colour image that spins continuously and a
 * fixed icon added after it, so the icon stays on top. The spin starts as soon as the view is
 * built.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.torvovex.www.R;

public class ScanButton extends RelativeLayout {
    private View colorLayer;
    private View iconLayer;

    public ScanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        colorLayer = new View(context);
        // Both layers share this params object.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        colorLayer.setLayoutParams(params);
        colorLayer.setBackgroundResource(R.mipmap.button_scan_color);
        addView(colorLayer);
        iconLayer = new View(context);
        iconLayer.setLayoutParams(params);
        iconLayer.setBackgroundResource(R.mipmap.button_scan);
        addView(iconLayer);
        startRotation();
    }

    public void startRotation() {
        // Rotates counter-clockwise once every 2.5 s around its own centre, repeating forever.
        RotateAnimation animation = new RotateAnimation(0.0F, -360.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(2500L);
        animation.setRepeatCount(Animation.INFINITE);
        // Clearing first means a repeated call restarts the spin from 0 degrees.
        colorLayer.clearAnimation();
        colorLayer.startAnimation(animation);
    }
}

/*
 * Treats an inflated row of buttons and a support check box as one bar. Callers toggle single
 * buttons by resource id, give all of them one click listener, enable or disable them together,
 * and read or set the check box. Showing or hiding the bar runs a 300 ms fade instead of changing
 * at once.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torvovex.www.R;

public class ControlBar extends RelativeLayout {
    private ImageButton backButton, commentButton, shareButton, buyButton, productButton, arButton;
    private CheckBox supportCheckBox;
    /**
     * Last visibility requested through setVisibility, used to skip repeated requests. It starts
     * as VISIBLE, so an early setVisibility(VISIBLE) does nothing.
     */
    private int currentVisibility = VISIBLE;

    public ControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.controlbar, this, true);
        backButton = (ImageButton) findViewById(R.id.controlbar_back);
        commentButton = (ImageButton) findViewById(R.id.controlbar_comment);
        shareButton = (ImageButton) findViewById(R.id.controlbar_share);
        buyButton = (ImageButton) findViewById(R.id.controlbar_buy);
        productButton = (ImageButton) findViewById(R.id.controlbar_product);
        arButton = (ImageButton) findViewById(R.id.controlbar_ar);
        supportCheckBox = (CheckBox) findViewById(R.id.controlbar_support);
    }

    public void setButtonVisibility(int id, int visibility) {
        // Ids not listed here, including controlbar_back, are ignored.
        switch (id) {
            case R.id.controlbar_comment:
                commentButton.setVisibility(visibility);
                break;
            case R.id.controlbar_share:
                shareButton.setVisibility(visibility);
                break;
            case R.id.controlbar_buy:
                buyButton.setVisibility(visibility);
                break;
            case R.id.controlbar_product:
                productButton.setVisibility(visibility);
                break;
            case R.id.controlbar_support:
                supportCheckBox.setVisibility(visibility);
                break;
            case R.id.controlbar_ar:
                arButton.setVisibility(visibility);
                break;
        }
    }

    public boolean getSupport() {
        return supportCheckBox.isChecked();
    }

    public void setSupport(boolean isSupport) {
        supportCheckBox.setChecked(isSupport);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Does not call super and leaves backButton out, so the bar itself and its back button
        // stay enabled.
        buyButton.setEnabled(enabled);
        commentButton.setEnabled(enabled);
        productButton.setEnabled(enabled);
        shareButton.setEnabled(enabled);
        supportCheckBox.setEnabled(enabled);
        arButton.setEnabled(enabled);
    }

    public void setListView(ListView listView) {

    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The one listener goes to every child rather than to the bar, so it has to tell the views
        // apart by their ids.
        backButton.setOnClickListener(listener);
        commentButton.setOnClickListener(listener);
        shareButton.setOnClickListener(listener);
        buyButton.setOnClickListener(listener);
        productButton.setOnClickListener(listener);
        supportCheckBox.setOnClickListener(listener);
        arButton.setOnClickListener(listener);
    }

    @Override
    public void setVisibility(final int visibility) {
        // Compares with the last requested value, not with getVisibility, so a repeated call
        // during a fade does not restart it.
        if (currentVisibility == visibility) return;
        currentVisibility = visibility;
        clearAnimation();
        // GONE fades from 1 to 0; any other value, INVISIBLE included, fades from 0 to 1.
        AlphaAnimation animation = new AlphaAnimation(visibility == GONE ? 1.0f : 0.0f, visibility == GONE ? 0.0f : 1.0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Forcing VISIBLE at the start lets the fade be seen in both directions; the
                // requested value is applied only at the end.
                ControlBar.super.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ControlBar.super.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }
}

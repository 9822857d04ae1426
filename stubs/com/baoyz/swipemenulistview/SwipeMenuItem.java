package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the menu item of the swipe menu list: a titled button of a given width
 * and background.
 */
public class SwipeMenuItem {
    final TextView view;
    int width;

    public SwipeMenuItem(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
    }

    public void setBackground(Drawable background) {
        view.setBackground(background);
    }

    /** Width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setTitle(String title) {
        view.setText(title);
    }

    /** Title size in sp. */
    public void setTitleSize(int titleSize) {
        view.setTextSize(titleSize);
    }

    public void setTitleColor(int titleColor) {
        view.setTextColor(titleColor);
    }
}

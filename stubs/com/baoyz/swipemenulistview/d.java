package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the obfuscated menu item of the swipe menu list: a titled button of a given width
 * and background.
 */
public class d {
    final TextView view;
    int width;

    public d(Context context) {
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
    }

    public void a(Drawable background) {
        view.setBackground(background);
    }

    /** Width in pixels. */
    public void c(int width) {
        this.width = width;
    }

    public void a(String title) {
        view.setText(title);
    }

    /** Title size in sp. */
    public void a(int titleSize) {
        view.setTextSize(titleSize);
    }

    public void b(int titleColor) {
        view.setTextColor(titleColor);
    }
}

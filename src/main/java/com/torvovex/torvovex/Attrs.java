package com.torvovex.torvovex;

import com.torvovex.www.R;

/**
 * Attribute arrays of the custom views, for Context.obtainStyledAttributes. The views read them
 * by index, so each array keeps the order of its view's reads.
 */
public class Attrs {
    public static class Styleable {
        /** 0 border colour, 1 border width, 2 corner radius, 3 background colour. */
        public static final int[] CornerImageView = {R.attr.cornerBorderColor, R.attr.cornerBorderWidth,
                R.attr.cornerRadius, R.attr.cornerBackgroundColor};
        /** 0 background colour, 1 wave colour, 2 drawable, 3 progress, 4 text, 5 text colour, 6 text size. */
        public static final int[] GoButton = {R.attr.goBackgroundColor, R.attr.goWaveColor, R.attr.goDrawable,
                R.attr.goProgress, R.attr.goText, R.attr.goTextColor, R.attr.goTextSize};
    }
}

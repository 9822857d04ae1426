package com.torvovex.torvovex.attrs;

import com.torvovex.www.R;

/**
 * Attribute array of NavigationBar, for Context.obtainStyledAttributes, in the order of its reads.
 */
public class NavigationBarStyleable {
    /**
     * 0 background, 1 no top padding, 2 hide divider, 3 left image, 4 left text, 5 title, 6 title
     * colour, 7 right image, 8 right text.
     */
    public static final int[] NavigationBar = {R.attr.navigationBackground, R.attr.navigationNoTopPadding,
            R.attr.navigationHideDivider, R.attr.navigationLeftImage, R.attr.navigationLeftText,
            R.attr.navigationTitle, R.attr.navigationTitleColor, R.attr.navigationRightImage,
            R.attr.navigationRightText};
}

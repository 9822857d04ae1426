/*
 * Converts dp to pixels by multiplying by display density and rounding half up: 10 dp at density
 * 2.75 gives 27.5 + 0.5, truncated to 28.
 */
package com.torvovex.torvovex.app;

import android.content.Context;

/**
 * DPI工具类
 */
public class DensityUtils {

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}

/*
 * Loads a TrueType font from assets and puts it into Typeface's static MONOSPACE field by
 * reflection, so later uses of the monospace typeface get the custom font.
 */
package com.torvovex.torvovex.app;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * 字体工具类
 */
public class FontUtils {

    /**
     * 设置等宽字体
     * @param ttfPath   字体文件路径
     */
    public static void setMonospaceFont(Context context, String ttfPath) {
        // createFromAsset sits outside the try block, so a bad path throws to the caller.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), ttfPath);
        setTypefaceField("MONOSPACE", typeface);
    }

    /**
     * 通过反射替换Typeface中的静态字体字段
     */
    private static void setTypefaceField(String typefaceFieldName, Typeface typeface) {
        // Reflection failures are printed and ignored, leaving Typeface unchanged.
        try {
            Field field = Typeface.class.getDeclaredField(typefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}

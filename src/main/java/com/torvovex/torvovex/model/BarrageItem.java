/*
 * Describes one scrolling text item with defaults for colour and size. Its on-screen width is
 * measured once and cached, along with its width relative to the screen.
 */
package com.torvovex.torvovex.model;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.torvovex.torvovex.app.AppUtils;
import com.google.gson.annotations.SerializedName;

public class BarrageItem {
    @SerializedName("content")
    private String content;
    @SerializedName("fontcolor")
    private String fontColor;
    @SerializedName("fontsize")
    private int fontSize;
    private int cachedColor = -1;
    private int measuredWidth;
    public int widthScale = 0;
    public int scaleBase = 0;

    public BarrageItem() {
    }

    public BarrageItem(String text) {
        content = text;
    }

    /**
     * Measures the TextView with no size limit, so the view must already hold this item's text and
     * size. The result is stored as a width and as widthScale/scaleBase, the width over the screen
     * width in 4000ths: 270 px on a 1080 px screen gives 1000/4000. A measured width of 0 causes a
     * fresh measurement on the next call.
     */
    public int measureWidth(TextView tv) {
        if (measuredWidth == 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            tv.measure(spec, spec);
            measuredWidth = tv.getMeasuredWidth();
            widthScale = measuredWidth * 4000 / AppUtils.screenWidth;
            scaleBase = 4000;
        }
        return measuredWidth;
    }

    public String getContent() {
        return content;
    }

    public int getFontColorValue() {
        if (cachedColor == -1) {
            cachedColor = (fontColor == null || fontColor.length() <= 0) ? Color.WHITE : Color.parseColor(fontColor);
        }
        return cachedColor;
    }

    public int getFontSize() {
        return fontSize > 0 ? fontSize : 14;
    }
}

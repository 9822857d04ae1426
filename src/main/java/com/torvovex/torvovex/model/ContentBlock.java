/*
 * Describes one block of article or product content as Gson decodes it, and turns its string
 * attributes into Android values. Type names become codes, align names become Gravity constants,
 * and colour strings become colour ints that are parsed once and cached. A second constructor
 * builds the title block that Article inserts, with only title and author set.
 */
package com.torvovex.torvovex.model;

import android.graphics.Color;
import android.view.Gravity;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ContentBlock {
    /**
     * Maps a type name to a code; Article tests for 3 to detect a leading video block.
     */
    private static HashMap<String, Integer> typeCodes = new HashMap<>();

    /**
     * The align values getAlignValue knows. A null or other value falls back to left.
     */
    private static HashMap<String, Integer> alignCodes;

    static {
        typeCodes.put("image", 1);
        typeCodes.put("content", 2);
        typeCodes.put("title", 4);
        typeCodes.put("video", 3);

        alignCodes = new HashMap<>();
        alignCodes.put("middle", Gravity.CENTER);
        alignCodes.put("center", Gravity.CENTER);
        alignCodes.put("left", Gravity.LEFT);
        alignCodes.put("right", Gravity.RIGHT);

    }

    @SerializedName("type")
    private String type;
    @SerializedName("timelength")
    private String timeLength;

    @SerializedName("url")
    private String url;

    @SerializedName("words")
    private String text;
    @SerializedName("fontcolor")
    private String fontColor;
    @SerializedName("fontsize")
    private int fontSize;
    @SerializedName("backcolor")
    private String backColor;
    @SerializedName("align")
    private String align; // middle, center, left, right

    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;

    /**
     * -1 marks a colour not yet parsed; both font colour getters share cachedFontColor.
     */
    private int cachedFontColor = -1;
    private int cachedBackColor = -1;

    private String title;
    private String author;

    public ContentBlock() {
    }

    /**
     * Sets only type, title and author; the other getters return null or 0, and
     * getFontSizeOrDefault returns 20.
     */
    public ContentBlock(String title, String author) {
        this.author = author;
        this.title = title;
        type = "title";
    }

    /**
     * Uses the same cache as getFontColorValue; only the null default differs, which is white on a
     * dark background and black otherwise.
     */
    public int getFontColorOrDefault(boolean darkBackground) {
        if (fontColor == null) {
            return darkBackground ? Color.WHITE : Color.BLACK;
        }
        if (cachedFontColor == -1) {
            cachedFontColor = Color.parseColor(fontColor);
        }
        return cachedFontColor;
    }

    public String getTimeLength() {
        return timeLength;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Unboxes the map value for type, so type must be one of the four known names.
     */
    public int getTypeCode() {
        return typeCodes.get(type);
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getWords() {
        return text;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFontSizeOrDefault() {
        return fontSize > 0 ? fontSize : 20;
    }


    public int getFontColorValue() {
        if (fontColor == null){
            return Color.BLACK;
        }
        if (cachedFontColor == -1) {
            cachedFontColor = Color.parseColor(fontColor);
        }
        return cachedFontColor;
    }

    public int getBackColorValue() {
        if (backColor == null){
            // 0 is a fully transparent colour int.
            return 0;
        }
        if (cachedBackColor == -1) {
            cachedBackColor = Color.parseColor(backColor);
        }
        return cachedBackColor;
    }

    public int getAlignValue() {
        return alignCodes.containsKey(align) ? alignCodes.get(align) : Gravity.LEFT;
    }
}

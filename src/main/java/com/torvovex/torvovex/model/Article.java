/*
 * Models an article decoded from JSON by Gson and exposes its content blocks as one list. Unless
 * the first block is a video, a title block built from title and author is inserted at position 1.
 * getBlockCount and getBlock both rely on isFirstBlockVideo for that layout, and that method
 * caches its answer in blockTypeCache. getSummary and getBackColorValue work out display values
 * lazily and keep them in firstText and cachedColor.
 */
package com.torvovex.torvovex.model;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Article {
    @SerializedName("title")
    private String title;
    @SerializedName("author")
    private String author;
    @SerializedName("islike")
    private boolean liked;
    @SerializedName("showcomment")
    private boolean showComment;
    @SerializedName("backcolor")
    private String backColor;
    private int cachedColor = -1;
    @SerializedName("contentblock")
    private ArrayList<ContentBlock> contentBlocks;
    /**
     * -1 means not yet checked, 1 means the first block has type code 3 (video), and 0 means it
     * does not; isFirstBlockVideo sets it on its first call.
     */
    private int blockTypeCache = -1;
    private ContentBlock titleBlock;

    private String firstText;

    public Article() {
    }

    /**
     * Maps a list position to a block. Example with no leading video and three JSON blocks:
     * positions 0, 1, 2 and 3 give block 0, the title block, block 1 and block 2.
     */
    public ContentBlock getBlock(int position) {
        if (contentBlocks == null)
            return null;
        if (isFirstBlockVideo()) {
            return contentBlocks.get(position);
        } else {
            if (position == 0){
                return contentBlocks.get(0);
            } else {
                if (position == 1){
                    // Built once and reused, so every request for position 1 returns the same
                    // object.
                    if (titleBlock == null) {
                        titleBlock = new ContentBlock(title, author);
                    }
                    return titleBlock;
                } else {
                    return contentBlocks.get(position - 1);
                }
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isShowComment() {
        return showComment;
    }

    public boolean isFirstBlockVideo() {
        if (contentBlocks == null) {
            return false;
        }
        if (blockTypeCache == -1) {
            blockTypeCache = contentBlocks.get(0).getTypeCode() == 3 ? 1 : 0;
        }
        return blockTypeCache > 0;
    }

    public int getBlockCount() {
        if (contentBlocks == null) {
            return 0;
        }
        if (isFirstBlockVideo()) {
            return contentBlocks.size();
        } else {
            return contentBlocks.size() + 1;
        }
    }

    public String getSummary() {
        // Stops at the first block whose words are longer than five characters. If no block
        // qualifies, firstText keeps the last block's words, which may be short or null, and a
        // null result falls back to title.
        if (firstText == null && contentBlocks != null) {
            for (ContentBlock cb : contentBlocks) {
                firstText = cb.getWords();
                if (firstText != null && firstText.length() > 5) {
                    break;
                }
            }
        }
        return firstText != null ? firstText : title;
    }

    public int getBackColorValue() {
        if (backColor == null) {
            // Without a backcolor, articles that open with a video get a fixed dark colour and all
            // others get white.
            return isFirstBlockVideo() ? Color.parseColor("#272829") : Color.WHITE;
        }
        if (cachedColor == -1) {
            cachedColor = Color.parseColor(backColor);
        }
        return cachedColor;
    }

}

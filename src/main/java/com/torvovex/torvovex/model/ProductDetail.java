/*
 * Models a product page decoded from JSON: its id, title, description, AR product id, and content
 * blocks whose first entry serves as the cover. getBlock and getBlockCount shift past that cover
 * so that callers index the remaining blocks from 0.
 */
package com.torvovex.torvovex.model;

import android.view.Gravity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Block 0 is kept apart: its url is returned by getCoverUrl. Indices and count cover only the
 * blocks after it.
 */
public class ProductDetail {
    private static HashMap<String, Integer> alignCodes = new HashMap<>();

    static {
        alignCodes.put("center", Gravity.CENTER);
        alignCodes.put("left", Gravity.LEFT);
        alignCodes.put("right", Gravity.RIGHT);
    }

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("arproductid")
    private String arProductId;
    @SerializedName("contentblock")
    private ArrayList<ContentBlock> contentBlocks;
    private int cachedColor = -1;

    public ProductDetail() {
    }

    /**
     * Position 0 returns list entry 1; with four blocks, positions 0 to 2 are valid.
     */
    public ContentBlock getBlock(int position) {
        return contentBlocks == null ? null : contentBlocks.get(position + 1);
    }

    public String getCoverUrl() {
        // Returns null when there are no blocks.
        if (contentBlocks != null && contentBlocks.size() > 0) {
            return contentBlocks.get(0).getUrl();
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getArProductId() {
        return arProductId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getBlockCount() {
        // The size minus the cover block; an empty, non-null list gives -1.
        return contentBlocks == null ? 0 : contentBlocks.size() - 1;
    }


}

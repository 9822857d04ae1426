/*
 * Holds one product as Gson reads it from JSON, with fields that can only be read and no setters.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One side product of SideProductList; serializable because the list is cached.
 */
public class ProductItem implements Serializable {
    @SerializedName("pid")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    /**
     * A missing "badge" key leaves this false.
     */
    @SerializedName("badge")
    private boolean badge;
    @SerializedName("coverurl")
    private String coverUrl;
    /**
     * As with every String field here, a missing key leaves this null.
     */
    @SerializedName("arproductid")
    private String arProductId;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isBadge() {
        return badge;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getArProductId() {
        return arProductId;
    }
}

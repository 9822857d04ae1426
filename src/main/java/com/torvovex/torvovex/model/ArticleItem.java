/*
 * Holds one entry of an article list as Gson decodes it, and is Serializable together with its
 * fields. Every field is a string except typeList, whose tags the has*Type methods test. The
 * has*Product* methods treat null and empty strings alike as absent.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ArticleItem implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("imageurl")
    private String imageUrl;
    @SerializedName("name")
    private String name;
    @SerializedName("arproductid")
    private String arProductId;
    @SerializedName("sideproductid")
    private String sideProductId;
    @SerializedName("sideproducturl")
    private String sideProductUrl;
    /**
     * Kept as the raw string from JSON and not parsed to a number here.
     */
    @SerializedName("supportcount")
    private String supportCount;
    /**
     * contains matches tags exactly and case-sensitively; a null list means the item has no tags.
     */
    @SerializedName("typelist")
    private ArrayList<String> typeList;

    public ArticleItem() {
    }

    /**
     * Builds an item that carries only its id; every other getter returns null and every has*
     * method returns false.
     */
    public ArticleItem(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getArProductId() {
        return arProductId;
    }

    public String getSideProductUrl() {
        return sideProductUrl;
    }

    public boolean hasSideProductUrl() {
        return sideProductUrl != null && sideProductUrl.length() > 0;
    }

    public boolean hasSideProductId() {
        return sideProductId != null && sideProductId.length() > 0;
    }

    public String getSideProductId() {
        return sideProductId;
    }

    public String getSupportCount() {
        return supportCount;
    }

    public boolean hasArType() {
        return typeList != null && typeList.contains("ar");
    }

    public boolean hasProductType() {
        return typeList != null && typeList.contains("product");
    }

    public boolean hasMovieType() {
        return typeList != null && typeList.contains("movie");
    }

    public boolean hasGifType() {
        return typeList != null && typeList.contains("gif");
    }
}

package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

/**
 * Treasure box from the home data, shown on the map at its coordinates.
 */
public class TreasureBox {

    @SerializedName("imageurl")
    private String imageUrl;

    @SerializedName("content")
    private String content;

    @SerializedName("treasurelat")
    private double lat;

    @SerializedName("treasurelng")
    private double lng;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContent() {
        return content;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}

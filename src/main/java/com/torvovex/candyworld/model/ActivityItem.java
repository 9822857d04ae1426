/*
 * A Gson model for one activity entry, holding a page URL, an icon URL and a coordinate pair, each
 * read from the JSON key in its annotation. It exposes these through getters only.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

public class ActivityItem {

    @SerializedName("pageurl")
    private String pageUrl;

    @SerializedName("iconurl")
    private String iconUrl;

    /**
     * A missing coordinate key leaves the value at 0.0.
     */
    @SerializedName("activitylat")
    private double lat;

    @SerializedName("activitylng")
    private double lng;

    public String getPageUrl() {
        return pageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}

/*
 * Holds one notice as Gson reads it from JSON. The fields have no setters, so they can only be
 * read once parsing is done.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

/**
 * One system notice of MessageList. entrytype decides what a tap opens: "openimage" or
 * "openbrowser".
 */
public class NoticeItem {
    @SerializedName("smid")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    /**
     * Kept as the server's text, and nothing here parses it.
     */
    @SerializedName("createtime")
    private String date;
    @SerializedName("imageurl")
    private String imageUrl;
    @SerializedName("entrytype")
    private String entryType;
    /**
     * Gson leaves it null when the JSON has no "linkurl" key.
     */
    @SerializedName("linkurl")
    private String linkUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getEntryType() {
        return entryType;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}

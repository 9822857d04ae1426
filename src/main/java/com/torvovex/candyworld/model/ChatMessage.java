/*
 * A Gson model of one private chat message, with an id, content, a link URL and a pet flag. tag
 * has no SerializedName, so only setTag or a JSON key spelled like the field fills it.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

public class ChatMessage {
    @SerializedName("privatechatid")
    private String chatId;

    /**
     * Defaults to 1, so a message built by either constructor, or parsed without this key, reports
     * isPet as true.
     */
    @SerializedName("pet")
    private int pet = 1;

    @SerializedName("content")
    private String content;

    @SerializedName("linkurl")
    private String linkUrl;

    private String tag;

    public ChatMessage() {
    }

    public ChatMessage(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getChatId() {
        return chatId;
    }

    public String getContent() {
        return content;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * Only the exact value 1 counts; 0, 2 or any other number gives false.
     */
    public boolean isPet() {
        return pet == 1;
    }
}

/*
 * A Gson model of a private chat that is also used as the growing conversation. It holds two icon
 * URLs and a message list. mergeChats appends later pages to the end, addChat inserts a new
 * message at the front, and getChat reads from the end, so display index 0 is the last stored
 * element.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChatList {

    @SerializedName("pet1iconurl")
    private String pet1IconUrl;

    @SerializedName("pet2iconurl")
    private String pet2IconUrl;

    @SerializedName("privatechatlist")
    private ArrayList<ChatMessage> chats;

    /**
     * Set true once a merge brings no messages and never cleared.
     */
    private boolean end;

    public ChatList() {
    }

    public ChatList(String petIconUrl) {
        this.pet1IconUrl = petIconUrl;
    }

    public int size() {
        return chats == null ? 0 : chats.size();
    }

    public ChatMessage getChat(int index) {
        // The index is mirrored: with chats [c, b, a], getChat(0) returns a and getChat(2) returns
        // c. An index outside 0 to size-1 throws from ArrayList.
        return chats == null ? null : chats.get(chats.size() - 1 - index);
    }

    public void addChat(ChatMessage chatMessage) {
        if (chats == null) {
            chats = new ArrayList<>();
        }
        // Position 0 is what getChat maps to the highest index.
        chats.add(0, chatMessage);
    }

    public void mergeChats(ChatList page) {
        // A null or empty page marks the end instead of changing the list.
        if (page == null || page.size() == 0) {
            end = true;
        } else {
            if (chats == null) {
                chats = new ArrayList<>();
            }
            chats.addAll(page.chats);
        }
    }

    public String getLastChatId() {
        if (chats == null || chats.size() == 0) {
            return null;
        } else {
            // This returns the id of the element at the end of the list, which is where the most
            // recently merged page was appended.
            return chats.get(chats.size() - 1).getChatId();
        }
    }

    public String getPet1IconUrl() {
        return pet1IconUrl;
    }

    public String getPet2IconUrl() {
        return pet2IconUrl;
    }
}

/*
 * A Gson model of a paged list of Message items, read from either "commentslist" or
 * "privatechatpetlist". mergeItems appends each later page and flags the end when a page is empty.
 * getLastId reports the id of the final item. hasUnread scans for any item not yet read.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CommentList {

    @SerializedName(alternate = {"privatechatpetlist"}, value = "commentslist")
    private ArrayList<Message> items;

    private boolean end;

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * No bounds check beyond the one ArrayList performs itself.
     */
    public Message getItem(int index) {
        return items == null ? null : items.get(index);
    }

    public void mergeItems(CommentList list) {
        if (list == null || list.size() == 0) {
            end = true;
        } else {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.addAll(list.items);
        }
    }

    public String getLastId() {
        // Message.getId falls back to petId when commentId is null, so this works for either list
        // shape.
        return items == null || items.isEmpty() ? null : items.get(items.size() - 1).getId();
    }

    public boolean isEnd() {
        return end;
    }

    /**
     * Returns true at the first unread item; a null or empty list gives false.
     */
    public boolean hasUnread() {
        if (items != null) {
            for (int i = 0, size = items.size(); i < size; i++) {
                if (!items.get(i).isRead()) {
                    return true;
                }
            }
        }
        return false;
    }
}

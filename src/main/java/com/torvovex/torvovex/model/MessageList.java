/*
 * Accumulates pages of notice items from sm_list. append adds a non-empty page and records an
 * empty or null page in reachedEnd. getLastId returns the id of the last item loaded, or null when
 * none are loaded.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MessageList {
    @SerializedName("sm_list")
    private ArrayList<NoticeItem> items;
    private boolean reachedEnd;

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public NoticeItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    public void append(MessageList list) {
        if (list == null || list.getCount() == 0) {
            reachedEnd = true;
        } else {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.addAll(list.items);
        }
    }

    public String getLastId() {
        return items == null || items.isEmpty() ? null : items.get(items.size() - 1).getId();
    }

}

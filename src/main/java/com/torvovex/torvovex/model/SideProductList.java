/*
 * Accumulates pages of side products from sideproductlist and is Serializable with its items.
 * append adds a non-empty page's items and marks an empty or null page as the end, which isEnd
 * reports. getLastId returns the id of the last item, or null when none are loaded.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SideProductList implements Serializable {
    @SerializedName("sideproductlist")
    private ArrayList<ProductItem> items;
    private boolean reachedEnd;

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public ProductItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    public void append(SideProductList list) {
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

    public boolean isEnd() {
        return reachedEnd;
    }


}

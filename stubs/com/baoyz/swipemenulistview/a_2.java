package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated menu of the swipe menu list: the items that a row's swipe shows.
 */
public class a_2 {
    final List<d> items = new ArrayList<>();

    public void a(d item) {
        items.add(item);
    }
}

package com.baoyz.swipemenulistview;

/**
 * Stand-in for the menu creator of the swipe menu list: fills the menu of a row.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

package com.baoyz.swipemenulistview;

/**
 * Stand-in for the obfuscated menu creator of the swipe menu list: fills the menu of a row.
 */
public interface c {
    void a(a_2 menu);
}

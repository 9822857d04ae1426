/*
 * An event carrying one int value that is fixed at construction.
 */
package com.torvovex.candyworld.event;

public class Counter {
    private int value;

    public Counter(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }
}

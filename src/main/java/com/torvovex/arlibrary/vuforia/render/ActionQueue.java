/*
 * Declares a single call for adding an Action handler to a queue.
 */
package com.torvovex.arlibrary.vuforia.render;

public interface ActionQueue {
    boolean addHandler(Action action);
}

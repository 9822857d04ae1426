package com.flyco.dialog.b;

/**
 * Stand-in for the obfuscated click listener of a dialog button.
 */
public interface a_2 {
    void a();
}

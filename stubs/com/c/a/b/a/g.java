package com.c.a.b.a;

/**
 * Stand-in for the obfuscated order in which the image loader runs its tasks: first in first out,
 * or last in first out.
 */
public enum g {
    FIFO, LIFO
}

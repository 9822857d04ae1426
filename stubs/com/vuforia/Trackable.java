// Stand-in for the Vuforia engine (not available): a named target.
package com.vuforia;

public class Trackable {
    private final String name;

    Trackable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for the Vuforia engine (not available): the size of the camera frame.
package com.vuforia;

public class VideoMode {
    private final int width;
    private final int height;

    VideoMode(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

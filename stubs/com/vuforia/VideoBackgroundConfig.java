// Stand-in for the Vuforia engine (not available): 1 when the video background is mirrored.
package com.vuforia;

public class VideoBackgroundConfig {
    private final int reflection;

    VideoBackgroundConfig(int reflection) {
        this.reflection = reflection;
    }

    public int getReflection() {
        return reflection;
    }
}

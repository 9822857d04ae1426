// Stand-in for the Vuforia engine (not available): a pinhole camera for the stand-in frame.
package com.vuforia;

public class CameraCalibration {
    final VideoMode size;
    final float focalLength;

    CameraCalibration(VideoMode size) {
        this.size = size;
        // about 53 degrees across the frame width
        this.focalLength = size.getWidth();
    }
}

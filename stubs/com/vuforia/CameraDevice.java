// Stand-in for the Vuforia camera (no device here): it opens no camera and hands out the size
// and calibration of a fixed 1280x720 frame. Direction 2 is the front camera, whose frame is mirrored.
package com.vuforia;

public class CameraDevice {
    private static final CameraDevice instance = new CameraDevice();
    private final VideoMode videoMode = new VideoMode(1280, 720);
    private int direction = -1;
    private boolean started;

    public static CameraDevice getInstance() {
        return instance;
    }

    public boolean init(int direction) {
        if (this.direction != -1)
            return false;
        this.direction = direction;
        return true;
    }

    public boolean deinit() {
        direction = -1;
        started = false;
        return true;
    }

    public boolean start() {
        started = direction != -1;
        return started;
    }

    public boolean stop() {
        started = false;
        return true;
    }

    boolean isStarted() {
        return started;
    }

    int getDirection() {
        return direction;
    }

    public VideoMode getVideoMode(int mode) {
        return videoMode;
    }

    public CameraCalibration getCameraCalibration() {
        return new CameraCalibration(videoMode);
    }

    public boolean setFocusMode(int mode) {
        return started;
    }
}

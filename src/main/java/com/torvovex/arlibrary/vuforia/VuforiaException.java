package com.torvovex.arlibrary.vuforia;

/**
 * A failed step of the AR session: initialisation (licence, tracker, dataset) or the camera.
 */
public class VuforiaException extends Exception {
    public VuforiaException(String message) {
        super(message);
    }
}

package com.torvovex.arlibrary.vuforia.render;

import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.vuforia.TrackableResult;

/**
 * Per-target handler that the renderer drives with tracking results.
 */
public interface Action {
    void track(VuforiaManager vuforiaManager, TrackableResult trackableResult, boolean start);
    void deactivate();
    void reset();
    boolean isActive();
    void deleteFrames();
    boolean isTracked();
    boolean isAnyTracked();

    /**
     * A busy handler holds an enclosing sequence until it is tracked or takes a touch; by default
     * one that waits for a touch to start.
     */
    default boolean isBusy() {
        return isActive();
    }
}

package com.torvovex.arlibrary.vuforia;

import com.vuforia.State;

/**
 * The host of an AR session: VuforiaManager calls it to set up and tear down tracking, once when
 * initialisation ends and once per camera frame.
 */
public interface ArCallback {
    void onInitDone(VuforiaException e);

    void onStateUpdated(State state);

    boolean initTracker();

    boolean initTargetFinder();

    boolean startTracker();

    boolean stopTracker();

    boolean unloadDataSet();

    boolean deinitTracker();
}

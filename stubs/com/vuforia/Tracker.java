// Stand-in for the Vuforia engine (not available): a tracker that is started or stopped.
package com.vuforia;

public class Tracker {
    boolean started;

    public boolean start() {
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }
}

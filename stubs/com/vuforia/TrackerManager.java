// Stand-in for the Vuforia engine (not available): holds the one object tracker.
package com.vuforia;

public class TrackerManager {
    private static final TrackerManager instance = new TrackerManager();
    ObjectTracker objectTracker;

    public static TrackerManager getInstance() {
        return instance;
    }

    /** Null when the tracker already exists. */
    public Tracker initTracker(int type) {
        if (type != ObjectTracker.getClassType() || objectTracker != null)
            return null;
        objectTracker = new ObjectTracker();
        return objectTracker;
    }

    public Tracker getTracker(int type) {
        return type == ObjectTracker.getClassType() ? objectTracker : null;
    }

    public boolean deinitTracker(int type) {
        if (getTracker(type) == null)
            return false;
        objectTracker = null;
        return true;
    }
}

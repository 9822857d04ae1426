// Stand-in for the Vuforia renderer (no camera or GPU here): draws no video background. Each
// begin() reports as tracked the targets named by the setting vuforia.target (comma-separated)
// that the started tracker holds, straight ahead at twice their width, and hands the state to
// the update callback.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class Renderer {
    private static final Renderer instance = new Renderer();

    public static Renderer getInstance() {
        return instance;
    }

    public State begin() {
        List<TrackableResult> results = new ArrayList<>();
        ObjectTracker tracker = TrackerManager.getInstance().objectTracker;
        String named = System.getProperty("vuforia.target");
        if (tracker != null && tracker.started && CameraDevice.getInstance().isStarted() && named != null) {
            for (String name : named.split(",")) {
                ObjectTarget target = tracker.findTarget(name);
                if (target == null)
                    continue;
                Matrix34F pose = new Matrix34F();
                pose.setData(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 2 * Math.max(target.getSize().getData()[0], 1)});
                results.add(new TrackableResult(target, pose));
            }
        }
        State state = new State(results);
        Vuforia.update(state);
        return state;
    }

    public boolean drawVideoBackground() {
        return CameraDevice.getInstance().isStarted();
    }

    public void end() {
    }

    public VideoBackgroundConfig getVideoBackgroundConfig() {
        return new VideoBackgroundConfig(CameraDevice.getInstance().getDirection() == 2 ? 1 : 2);
    }
}

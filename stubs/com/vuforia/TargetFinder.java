// Stand-in for the Vuforia cloud recognition (no cloud here): while recognition runs it
// recognises the targets that the setting vuforia.target names, once each until cleared.
package com.vuforia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetFinder {
    public static final int INIT_DEFAULT = 0;
    public static final int INIT_SUCCESS = 100;
    public static final int UPDATE_NO_REQUEST = 0;
    public static final int UPDATE_RESULTS_AVAILABLE = 2;

    final Map<String, ObjectTarget> enabled = new HashMap<>();
    private final List<TargetSearchResult> results = new ArrayList<>();
    private int initState = INIT_DEFAULT;
    private boolean recognizing;

    /**
     * Both keys are ignored and initialisation succeeds at once, unlike the cloud service, which
     * checks the credentials.
     */
    public boolean startInit(String accessKey, String secretKey) {
        initState = INIT_SUCCESS;
        return true;
    }

    /**
     * Returns at once, since startInit has already finished.
     */
    public void waitUntilInitFinished() {
    }

    public int getInitState() {
        return initState;
    }

    public boolean startRecognition() {
        recognizing = initState == INIT_SUCCESS;
        return recognizing;
    }

    public boolean stop() {
        recognizing = false;
        return true;
    }

    public int updateSearchResults() {
        results.clear();
        String named = System.getProperty("vuforia.target");
        if (!recognizing || named == null)
            return UPDATE_NO_REQUEST;
        for (String name : named.split(","))
            if (!enabled.containsKey(name))
                results.add(new TargetSearchResult(name));
        return results.isEmpty() ? UPDATE_NO_REQUEST : UPDATE_RESULTS_AVAILABLE;
    }

    public int getResultCount() {
        return results.size();
    }

    public TargetSearchResult getResult(int index) {
        return results.get(index);
    }

    public Trackable enableTracking(TargetSearchResult result) {
        ObjectTarget target = new ObjectTarget(result.getTargetName(), new Vec3F(1, 1, 0));
        enabled.put(target.getName(), target);
        return target;
    }

    public void clearTrackables() {
        enabled.clear();
    }
}

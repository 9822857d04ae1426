// Stand-in for the Vuforia cloud recognition (not available): a recognised target name.
package com.vuforia;

public class TargetSearchResult {
    private final String targetName;

    TargetSearchResult(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }

    public short getTrackingRating() {
        return 1;
    }
}

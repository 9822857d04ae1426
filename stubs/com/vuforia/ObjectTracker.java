// Stand-in for the Vuforia engine (not available): tracks the targets of its active datasets and
// those the cloud finder enabled.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class ObjectTracker extends Tracker {
    private final List<DataSet> dataSets = new ArrayList<>();
    private final TargetFinder targetFinder = new TargetFinder();

    public static int getClassType() {
        return 1;
    }

    public DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    /**
     * This stub activates a dataset even while the tracker is started, unlike Vuforia, which
     * refuses to activate one while the tracker runs.
     */
    public boolean activateDataSet(DataSet dataSet) {
        if (!dataSets.contains(dataSet))
            return false;
        dataSet.active = true;
        return true;
    }

    public boolean deactivateDataSet(DataSet dataSet) {
        if (!dataSet.active)
            return false;
        dataSet.active = false;
        return true;
    }

    public boolean destroyDataSet(DataSet dataSet) {
        return !dataSet.active && dataSets.remove(dataSet);
    }

    public DataSet getActiveDataSet() {
        for (DataSet dataSet : dataSets)
            if (dataSet.active)
                return dataSet;
        return null;
    }

    public TargetFinder getTargetFinder() {
        return targetFinder;
    }

    ObjectTarget findTarget(String name) {
        for (DataSet dataSet : dataSets)
            if (dataSet.active && dataSet.targets.containsKey(name))
                return dataSet.targets.get(name);
        return targetFinder.enabled.get(name);
    }
}

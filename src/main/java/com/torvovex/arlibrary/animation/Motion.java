package com.torvovex.arlibrary.animation;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public class Motion {
    /**
     * Ids 1-3 translate, 4-6 scale and 7-9 rotate. The plain, _pos and _step names share the
     * translation ids.
     */
    private static final HashMap<String, Integer> axisIds = new HashMap<>();
    private static final HashMap<String, Integer> sizeModes;
    private static final HashMap<String, Integer> cycleTypes;

    static {
        // Initialize the axisIds map
        axisIds.put("x", 1);
        axisIds.put("y", 2);
        axisIds.put("z", 3);
        axisIds.put("x_pos", 1);
        axisIds.put("y_pos", 2);
        axisIds.put("z_pos", 3);
        axisIds.put("x_step", 1);
        axisIds.put("y_step", 2);
        axisIds.put("z_step", 3);
        axisIds.put("x_scale", 4);
        axisIds.put("y_scale", 5);
        axisIds.put("z_scale", 6);
        axisIds.put("x_rotate", 7);
        axisIds.put("y_rotate", 8);
        axisIds.put("z_rotate", 9);

        // Initialize the sizeModes map
        sizeModes = new HashMap<>();
        sizeModes.put("full", 1);
        sizeModes.put("half", 2);

        // Initialize the cycleTypes map
        cycleTypes = new HashMap<>();
        cycleTypes.put("single", 0);
        cycleTypes.put("double", 1);
    }

    public static int getAxisIndex(String value) {
        // An unknown name unboxes null and throws NullPointerException.
        return axisIds.get(value);
    }

    public static int getSizeMode(String value) {
        // Unknown and null names both give 0, the same value as "single".
        if (!sizeModes.containsKey(value)) return 0;
        return sizeModes.get(value);
    }

    public static int getCycleType(String value) {
        if (!cycleTypes.containsKey(value)) return 0;
        return cycleTypes.get(value);
    }

    @SerializedName("loop")
    protected boolean looping;

    @SerializedName("direction")
    private String directionName;

    @SerializedName("to_positions")
    protected List<MotionPosition> positions;

    @SerializedName("modelid")
    public int modelId = 0;
    protected boolean active;
    private MotionPosition currentPosition;
    private int positionIndex;
    private int step;
    protected int repeatCount;

    /**
     * Requires positions to be non-null. Every direction plays forward; only "double" sets
     * repeatCount 1, which plays the positions back once the last one ends.
     */
    public Motion start() {
        active = true;
        for (MotionPosition position : positions) {
            position.prepare();
        }
        step = 1;
        repeatCount = getCycleType(directionName);
        return this;
    }

    public void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * While inactive, every position contributes only its resting pose.
     */
    public void apply(float[] matrix) {
        if (!active) {
            for (MotionPosition position : positions) {
                position.applyConstant(matrix);
            }
            return;
        }

        if (currentPosition == null || currentPosition.finished) {
            if (positionIndex >= 0) {
                if (positionIndex < positions.size()) {
                    currentPosition = positions.get(positionIndex);
                    currentPosition.finished = false;
                    if (step > 0) {
                        // Scopes are re-randomized only when moving forward.
                        currentPosition.randomizeScope();
                    }
                    positionIndex += step;
                } else if (repeatCount == 1) {
                    step = -1; // Reverse the animations.
                    // The last position is played back first.
                    positionIndex += step;
                } else {
                    currentPosition = null;
                    active = false;
                }
            } else {
                currentPosition = null;
                active = false;
            }
        }

        // Apply const for the finished animation.
        for (int i = 0; i < positionIndex + (step < 0 ? 1 : 0); i++) {
            // Positions already reached keep their resting pose. The current one is skipped
            // because it is animated below. Played back, positionIndex is one below the current
            // one, so it is still reached.
            MotionPosition pos = positions.get(i);
            if (currentPosition != pos) {
                pos.applyConstant(matrix);
            }
        }

        // Apply motion for current position.
        if (currentPosition != null) {
            // step sets the direction in which the position's tick advances.
            currentPosition.applyMotion(matrix, step);
        }

        // Repeat motion.
        if (!active && looping) {
            // Restarts from the first position on the same frame it stopped. currentPosition stays
            // null until the next call.
            step = 1;
            positionIndex = 0;
            active = true;
        }
    }

    public void reset() {
        active = true;
        positionIndex = 0;
        step = 1;
        currentPosition = null;
    }

    public boolean isActive() {
        return active;
    }
}

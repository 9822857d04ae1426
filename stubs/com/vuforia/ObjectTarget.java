// Stand-in for the Vuforia engine (not available): a target with its size from the dataset.
package com.vuforia;

public class ObjectTarget extends Trackable {
    private final Vec3F size;

    ObjectTarget(String name, Vec3F size) {
        super(name);
        this.size = size;
    }

    public Vec3F getSize() {
        return size;
    }
}

// Stand-in for the Vuforia engine (not available): a 2-vector of floats.
package com.vuforia;

public class Vec2F {
    private float[] data = new float[2];

    public Vec2F(float x, float y) {
        data[0] = x;
        data[1] = y;
    }

    public float[] getData() {
        return data.clone();
    }
}

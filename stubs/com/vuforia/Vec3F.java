// Stand-in for the Vuforia engine (not available): a 3-vector of floats.
package com.vuforia;

public class Vec3F {
    private float[] data = new float[3];

    public Vec3F() {
    }

    public Vec3F(float x, float y, float z) {
        data[0] = x;
        data[1] = y;
        data[2] = z;
    }

    public float[] getData() {
        return data.clone();
    }

    public void setData(float[] values) {
        System.arraycopy(values, 0, data, 0, 3);
    }
}

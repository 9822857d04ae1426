// Stand-in for the Vuforia engine (not available): a 3x4 pose, row-major.
package com.vuforia;

public class Matrix34F {
    private float[] data = new float[12];

    public float[] getData() {
        return data.clone();
    }

    public void setData(float[] values) {
        System.arraycopy(values, 0, data, 0, 12);
    }
}

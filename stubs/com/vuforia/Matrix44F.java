// Stand-in for the Vuforia engine (not available): a 4x4 matrix, column-major as OpenGL reads it.
package com.vuforia;

public class Matrix44F {
    private float[] data = new float[16];

    public float[] getData() {
        return data.clone();
    }

    public void setData(float[] values) {
        System.arraycopy(values, 0, data, 0, 16);
    }
}

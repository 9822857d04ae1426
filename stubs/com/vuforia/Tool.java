// Stand-in for the Vuforia engine (not available): pose and projection math for the stand-in camera.
package com.vuforia;

public class Tool {
    /** Camera-space point of p under the row-major 3x4 pose, projected through the pinhole. */
    public static Vec2F projectPoint(CameraCalibration calibration, Matrix34F pose, Vec3F point) {
        float[] m = pose.getData();
        float[] p = point.getData();
        float[] c = new float[3];
        for (int r = 0; r < 3; r++)
            c[r] = m[r * 4] * p[0] + m[r * 4 + 1] * p[1] + m[r * 4 + 2] * p[2] + m[r * 4 + 3];
        float f = calibration.focalLength;
        return new Vec2F(f * c[0] / c[2] + calibration.size.getWidth() / 2f,
                f * c[1] / c[2] + calibration.size.getHeight() / 2f);
    }

    public static Matrix44F convertPose2GLMatrix(Matrix34F pose) {
        float[] m = pose.getData();
        float[] gl = new float[16];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 4; c++)
                gl[c * 4 + r] = m[r * 4 + c];
        gl[15] = 1;
        Matrix44F result = new Matrix44F();
        result.setData(gl);
        return result;
    }

    /** OpenGL projection of the pinhole camera, column-major, looking down +z. */
    public static Matrix44F getProjectionGL(CameraCalibration calibration, float near, float far) {
        float w = calibration.size.getWidth();
        float h = calibration.size.getHeight();
        float f = calibration.focalLength;
        float[] p = new float[16];
        p[0] = 2 * f / w;
        p[5] = -2 * f / h;
        p[10] = (far + near) / (far - near);
        p[11] = 1;
        p[14] = -2 * far * near / (far - near);
        Matrix44F result = new Matrix44F();
        result.setData(p);
        return result;
    }
}

/*
 * Stands in for GLES20 under Robolectric so tests can read back what the scenes sent to GL: bound
 * texture names, uniform matrices, front-face modes, vertex counts and a draw counter. The lists
 * and counter are static, so they carry over between tests until clear() is called. Only the six
 * calls below are recorded; any other GL call stays a no-op.
 */
package com.torvovex.arlibrary;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of GLES20 that records what the scenes hand to GL: texture names, bound textures,
 * matrices and draw calls. Other GL calls stay no-ops.
 */
@Implements(GLES20.class)
public class GlCallRecorder {
    public static final List<float[]> matrices = new ArrayList<>();
    public static final List<Integer> boundTextures = new ArrayList<>();
    public static final List<Integer> frontFaces = new ArrayList<>();
    public static final List<Integer> drawnCounts = new ArrayList<>();
    public static int draws;
    /**
     * Starts at 1 so no generated name is ever 0, which lets tests check a texture id with > 0;
     * clear() leaves it alone, so names keep rising over a whole run and never repeat.
     */
    private static int nextName = 1;

    public static void clear() {
        matrices.clear();
        boundTextures.clear();
        frontFaces.clear();
        drawnCounts.clear();
        draws = 0;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        // Hands out n consecutive names from offset on: with n = 2 and nextName 5, the array gets
        // 5 and 6 and nextName becomes 7.
        for (int i = 0; i < n; i++)
            textures[offset + i] = nextName++;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        boundTextures.add(texture);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        // Cloned because a caller may fill the same array again on the next frame, which would
        // change every entry already stored.
        matrices.add(value.clone());
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
        draws++;
    }

    @Implementation
    protected static void glFrontFace(int mode) {
        frontFaces.add(mode);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // Both draw calls bump draws, but only glDrawArrays records a vertex count, so drawnCounts
        // lists array draws alone.
        drawnCounts.add(count);
        draws++;
    }
}

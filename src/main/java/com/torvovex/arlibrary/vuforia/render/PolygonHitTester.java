/*
 * Tests whether a point lies inside a polygon whose vertex coordinates the constructor copies into
 * two parallel arrays.
 */
package com.torvovex.arlibrary.vuforia.render;

import android.graphics.PointF;

import java.util.List;

public class PolygonHitTester {
    private float[] xs;
    private float[] ys;
    private int vertexCount;

    public PolygonHitTester(List<PointF> vertices) {
        vertexCount = vertices.size();
        xs = new float[vertexCount];
        ys = new float[vertexCount];

        for (int i = 0; i < vertexCount; i++) {
            xs[i] = vertices.get(i).x;
            ys[i] = vertices.get(i).y;
        }
    }

    // Ray casting: toggles for every edge crossed to the left of the point
    public boolean containsPoint(float x, float y) {
        boolean hit = false;

        // j trails i, so every edge, including the closing one from the last vertex to the first,
        // is checked.
        for (int i = 0, j = vertexCount - 1; i < vertexCount; j = i++) {
            // The half-open test skips horizontal edges, so the division never sees zero, and a
            // vertex lying on the ray is counted once.
            if (
                    ((ys[i] < y && ys[j] >= y) || (ys[j] < y && ys[i] >= y))
                            && (xs[i] + (y - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]) < x)
            ) {
                hit = !hit;
            }
        }

        return hit;
    }
}

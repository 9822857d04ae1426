package com.torvovex.arlibrary.animation;

import android.opengl.Matrix;

/**
 * A swing about z that bounces inside [-limit, limit] and shrinks the limit on every bounce.
 */
public class Spinner extends Motion {
    public float limit;
    private float angle;
    private float velocity = 2.0f;

    @Override
    public void apply(float[] matrix) {
        if (!this.active) {
            // Clearing limit means the swing does not resume on its own.
            this.limit = 0.0f;
            return;
        }

        float angle = this.angle;
        float limit = this.limit;

        // Bounce back at the range [-limit, limit] and shrink the limit
        if (angle > limit) {
            this.angle = limit;
            // For example, limit 40 gives velocity -2 and a new limit of 39. The next bounce gives
            // velocity 1.95 and a limit of 38.025. Motion stops once the limit falls to about 2,
            // because velocity is limit / 20.
            this.velocity = -this.limit / 20.0f;
            this.limit += this.velocity / 2.0f;
        } else if (angle < -limit) {
            this.angle = -limit;
            this.velocity = this.limit / 20.0f;
            this.limit -= this.velocity / 2.0f;
        }

        // Update angle based on velocity
        this.angle += this.velocity;

        // Apply rotation to the matrix
        Matrix.rotateM(matrix, 0, this.angle, 0.0f, 0.0f, 1.0f);

        // Set active based on whether the velocity is significant
        this.active = Math.abs(this.velocity) > 0.1;
    }

    /**
     * Keeps the current direction and sets the speed from the limit, so limit 30 gives ±1.5.
     * active is not changed here.
     */
    @Override
    public void reset() {
        float direction = this.velocity > 0.0f ? this.limit : -this.limit;
        this.velocity = direction / 20.0f;
    }
}

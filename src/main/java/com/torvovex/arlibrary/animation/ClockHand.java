/*
 * Turns one clock hand about the z axis to the device's local time on every apply, without using
 * the inherited motion list; the hand type picks hour, minute or second, and each later hand is
 * lifted further along +z.
 */
package com.torvovex.arlibrary.animation;

import android.opengl.Matrix;

import java.util.Date;

public class ClockHand extends Motion {
    private int handType;

    public ClockHand(int handType) {
        this.handType = handType;
    }

    @Override
    public void apply(float[] matrix) {
        Date currentTime = new Date();
        int hours = currentTime.getHours();
        int minutes = currentTime.getMinutes();
        int seconds = currentTime.getSeconds();

        float rotation;

        switch (this.handType) {
            case 1:
                // Hour hand
                Matrix.translateM(matrix, 0, 0.0f, 0.0f, 0.002f);
                // Negative angles turn clockwise seen from +z; the hour hand moves 30 degrees per
                // hour plus half a degree per minute, so 3:30 gives -90 - 15 = -105.
                rotation = (-(hours % 12)) * 30 - (minutes / 2.0f);
                break;

            case 2:
                // Minute hand
                Matrix.translateM(matrix, 0, 0.0f, 0.0f, 0.004f);
                rotation = -minutes * 6;
                break;

            case 3:
                // Second hand
                Matrix.translateM(matrix, 0, 0.0f, 0.0f, 0.006f);
                rotation = -seconds * 6;
                break;

            default:
                // Invalid hand type
                return;
        }

        // Rotate the clock hand
        Matrix.rotateM(matrix, 0, rotation, 0.0f, 0.0f, 1.0f);
    }
}

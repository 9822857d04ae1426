/*
 * Draws a batch of particles as camera-facing quads whose motion and color the particle shader
 * computes. The constructor builds the vertex attribute and index buffers once. Each draw() then
 * sets blending, uploads uniforms (a rotated projection matrix, start and end positions, variance,
 * elapsed time and color), draws the quads and restores GL state. onSensorChanged writes the
 * gravity-based angle that the next draw() reads. resetStartTime moves the origin of the time
 * value sent to the shader.
 */
package com.torvovex.arlibrary.vuforia.particle;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torvovex.arlibrary.vuforia.render.GlUtils;
import com.torvovex.arlibrary.vuforia.render.ShaderPrograms;

import java.nio.Buffer;
import java.util.Date;

/**
 * GPU particle system drawn with the particle shader program.
 */
public class ParticleRenderer implements SensorEventListener {
    // ----------------------- Fields -----------------------
    private float[] matrix;
    /**
     * Wall-clock milliseconds that the shader time is measured from.
     */
    private long startTime;
    /**
     * Radians, written on the sensor callback and read on the GL thread in draw().
     */
    private float angle;
    private int particleType;
    private int particleCount;
    /**
     * One float per vertex giving the particle's fraction of the batch, repeated for all four
     * corners.
     */
    private Buffer progressAttribute;
    /**
     * Corner number 0 to 3 for each vertex, so the shader can tell the corners of a quad apart.
     */
    private Buffer indexAttribute;
    /**
     * Six indices per particle, forming two triangles over its four vertices.
     */
    private Buffer elementIndices;
    // ----------------------- Properties -----------------------
    public float secondsPerCycle;
    public Vector3 endPosVariance;
    public Vector3 startPosVariance;
    public Vector3 startPos;
    public Vector3 endPos;
    public Color4 glowColor;
    public float particleScale;

    public ParticleRenderer(int particleCount, int particleType) {
        this.particleType = particleType;
        this.particleCount = particleCount;

        secondsPerCycle = 1.0f;
        particleScale = 0.05f;
        endPos = new Vector3(1.0f,0.0f,0.0f);
        endPosVariance = new Vector3(0.3f,0.3f,0.3f);
        glowColor = new Color4(1.0f,1.0f,1.0f,1.0f);

        matrix = new float[] {
                1.5696855f,  0.0f,        0.0f,         0.0f,
                0.0f,        1.5696855f,  0.0f,         0.0f,
                0.0f,        0.0f,        -1.2222233f,  -1.0f,
                0.0f,        0.0f,        -0.22222224f, 1.0f
        };

        // With particleCount 4, particle 1 fills entries 4 to 7 with 0.25 in progressArray and 0,
        // 1, 2, 3 in indicesArray.
        float[] progressArray = new float[particleCount*4];
        short[] indicesArray = new short[particleCount*4];
        for(int i = 0; i < particleCount; i++) {
            for(int j = 0; j < 4; j++) {
                progressArray[i*4+j] = (i*1.f)/particleCount;
                indicesArray[i*4+j] = (short)j;
            }
        }

        // Quad i uses vertices 4i to 4i+3 as triangles (0,2,3) and (3,1,0); for i = 2 that gives
        // 8, 10, 11, 11, 9, 8.
        short[] indicesDraw = new short[6*particleCount];
        for(int i = 0; i < particleCount; i++){
            indicesDraw[6*i]     = (short)(0+i*4);
            indicesDraw[6*i + 1] = (short)(2+i*4);
            indicesDraw[6*i + 2] = (short)(3+i*4);

            indicesDraw[6*i + 3] = (short)(3+i*4);
            indicesDraw[6*i + 4] = (short)(1+i*4);
            indicesDraw[6*i + 5] = (short)(0+i*4);
        }

        indexAttribute = GlUtils.shortArrayToBuffer(indicesArray);
        progressAttribute = GlUtils.floatArrayToBuffer(progressArray);
        elementIndices = GlUtils.shortArrayToBuffer(indicesDraw);

        resetStartTime();
    }

    /**
     * Called by the constructor; a later call restarts the shader's time at zero.
     */
    public void resetStartTime() {
        startTime = new Date().getTime();
    }

    /**
     * startPos and startPosVariance are not set by the constructor and must be assigned before the
     * first call, or reading their fields throws a NullPointerException.
     */
    public void draw() {
        // Pull in the shader program
        ShaderPrograms.initParticleShader(particleType);

        // Set the depth function and enable blending.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        // Standard alpha blending, so each particle's alpha fades it over what is already drawn.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(ShaderPrograms.particleProgram);

        // Update properties and apply the program's changes
        matrix = new float[] {
                1.5696855f,  0.0f,        0.0f,         0.0f,
                0.0f,        1.5696855f,  0.0f,         0.0f,
                0.0f,        0.0f,        -1.2222233f,  -1.0f,
                0.0f,        0.0f,        -0.22222224f, 1.0f
        };
        // The angle is converted from radians to degrees for rotateM and applied about the Z axis;
        // rebuilding the matrix first keeps rotations from piling up across frames.
        Matrix.rotateM(matrix, 0, (float) (angle * 180.0f / Math.PI), 0.0f, 0.0f, 1.0f);
        GLES20.glUniformMatrix4fv(ShaderPrograms.particleMvpLoc, 1, false, matrix, 0);
        GLES20.glUniform1f(ShaderPrograms.particleRadiusLoc, particleScale);
        GLES20.glUniform4f(ShaderPrograms.startPosLoc, startPos.x, startPos.y, startPos.z, 1.0f);
        GLES20.glUniform4f(ShaderPrograms.endPosLoc, endPos.x, endPos.y, endPos.z, 1.0f);
        // Only the x component of startPosVariance and endPosVariance is sent.
        GLES20.glUniform1f(ShaderPrograms.startPosVarianceLoc, startPosVariance.x);
        GLES20.glUniform1f(ShaderPrograms.endPosVarianceLoc, endPosVariance.x);
        GLES20.glUniform1f(ShaderPrograms.secondsPerCycleLoc, secondsPerCycle);
        // Elapsed seconds since startTime, for example 1500 ms becomes 1.5.
        GLES20.glUniform1f(ShaderPrograms.timeLoc, ((float) (new Date().getTime() - startTime)) / 1000.0f);
        GLES20.glUniform1f(ShaderPrograms.rotateLoc, angle);
        GLES20.glUniform4f(ShaderPrograms.particleColorLoc, glowColor.r, glowColor.g, glowColor.b, glowColor.a);
        // Corner numbers are passed as unnormalized unsigned shorts, so the shader sees 0 to 3.
        GLES20.glVertexAttribPointer(ShaderPrograms.partAttrLoc, 1, GLES20.GL_UNSIGNED_SHORT, false, 0, indexAttribute);
        GLES20.glVertexAttribPointer(ShaderPrograms.particleIdLoc, 1, GLES20.GL_FLOAT, false, 0, progressAttribute);
        GLES20.glEnableVertexAttribArray(ShaderPrograms.partAttrLoc);
        GLES20.glEnableVertexAttribArray(ShaderPrograms.particleIdLoc);

        // Finally draw!
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, particleCount*6, GLES20.GL_UNSIGNED_SHORT, elementIndices);

        // Release the program
        GLES20.glDisableVertexAttribArray(ShaderPrograms.partAttrLoc);
        GLES20.glDisableVertexAttribArray(ShaderPrograms.particleIdLoc);
        GLES20.glUseProgram(0);
        GLES20.glDisable(GLES20.GL_BLEND);
        // Restores GL_LESS and turns blending off so draws made after this one keep their usual
        // depth test and blending.
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GlUtils.checkGlError("Particle System");
    }

    /**
     * atan2 of the gravity X and Y components, negated; gravity straight down the Y axis (0, 9.8)
     * gives an angle of 0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Rotation of the device around the screen normal, from the gravity vector
        if(event.sensor.getType() == Sensor.TYPE_GRAVITY)
            angle = (float) -Math.atan2(event.values[0], event.values[1]);
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // A wrapper for the 3D vector
    public static class Vector3 {
        /**
         * Package-private fields read directly by draw().
         */
        float x;
        float y;
        float z;
        public Vector3(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    // A wrapper for the 4-point color
    public static class Color4 {
        /**
         * Components are sent unchanged to the color uniform.
         */
        float r;
        float g;
        float b;
        float a;
        public Color4(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }
}

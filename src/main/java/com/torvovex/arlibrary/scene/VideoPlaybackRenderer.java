/*
 * Draws the current video frame as a textured quad over a tracked object target. onPlayerCreated
 * makes one external OES texture and hands it to the player. Each track call runs the inherited
 * tracking, maps the player's surface transform into texture coordinates, and records the aspect
 * ratio and half the target width. It then converts the pose to a GL matrix, lets applyMoveOrder
 * change it, and draws with the shared OES shader, but only when enabled, textured, given a result
 * and playing.
 */
package com.torvovex.arlibrary.scene;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.GlUtils;
import com.torvovex.arlibrary.vuforia.render.ShaderPrograms;
import com.torvovex.arlibrary.vuforia.render.FramePlayer;
import com.vuforia.Matrix44F;
import com.vuforia.ObjectTarget;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;
import com.vuforia.Vec3F;

import java.nio.Buffer;

public class VideoPlaybackRenderer extends FrameSequenceBehavior {

    private transient int[] textureIds = new int[1];
    private transient float[] textureTransform = new float[16];
    private transient float[] textureCoords = {0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    private transient float[] transformedCoords = {0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    /**
     * Video height over width, 0 until the first playing frame; e.g. 1920x1080 gives 0.5625, so
     * getScaledHeight keeps the video's proportions at xScale width.
     */
    private transient float aspectRatio = 0.0f;
    private transient Vec3F targetSize = new Vec3F();
    /**
     * Quad corners go counter-clockwise from bottom-left, 2 units across in x and y, paired in
     * order with textureCoords; all normals face +z.
     */
    private transient double[] vertices = {-1.0, -1.0, 0.0, 1.0, -1.0, 0.0, 1.0, 1.0, 0.0, -1.0, 1.0, 0.0};
    private transient double[] normals = {0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0};
    private transient short[] indices = {0, 1, 2, 2, 3, 0};
    private transient Buffer vertexBuffer = GlUtils.doubleArrayToBuffer(vertices);
    private transient Buffer indexBuffer = GlUtils.shortArrayToBuffer(indices);
    private transient Buffer normalBuffer = GlUtils.doubleArrayToBuffer(normals);

    @Override
    public float getScaledHeight() {
        return xScale * aspectRatio;
    }

    // Maps each quad texture coordinate through the video surface transform.
    void updateTexCoords(float width, float height, float[] stMatrix) {
        // Float division: a width of 0 gives Infinity or NaN rather than throwing.
        aspectRatio = height / width;
        // Each corner is recomputed from the fixed textureCoords, so repeated calls never compound
        // the transform.
        float[] corner1 = transformPoint(transformedCoords[0], transformedCoords[1], textureCoords[0], textureCoords[1], stMatrix);
        transformedCoords[0] = corner1[0];
        transformedCoords[1] = corner1[1];

        float[] corner2 = transformPoint(transformedCoords[2], transformedCoords[3], textureCoords[2], textureCoords[3], stMatrix);
        transformedCoords[2] = corner2[0];
        transformedCoords[3] = corner2[1];

        float[] corner3 = transformPoint(transformedCoords[4], transformedCoords[5], textureCoords[4], textureCoords[5], stMatrix);
        transformedCoords[4] = corner3[0];
        transformedCoords[5] = corner3[1];

        float[] corner4 = transformPoint(transformedCoords[6], transformedCoords[7], textureCoords[6], textureCoords[7], stMatrix);
        transformedCoords[6] = corner4[0];
        transformedCoords[7] = corner4[1];
    }

    @Override
    public void track(VuforiaManager vuforiaManager, TrackableResult trackableResult, boolean addEffect) {
        super.track(vuforiaManager, trackableResult, addEffect);

        if (!this.enabled) {
            return;
        }

        int textureId = this.player.getTextureId();
        // onPlayerCreated hands the player a name from glGenTextures, which is never 0.
        if (textureId > 0 && trackableResult != null && this.player.getStatus() == FramePlayer.State.PLAYING) {
            this.player.getTransformMatrix(this.textureTransform);
            updateTexCoords(this.player.getVideoWidth(), this.player.getVideoHeight(), this.textureTransform);

            float[] dimensions = {0.0f, 0.0f, 0.0f};
            this.targetSize.setData(dimensions);
            // The trackable must be an ObjectTarget, or the cast throws ClassCastException.
            this.targetSize = ((ObjectTarget) trackableResult.getTrackable()).getSize();

            // Halves the x and y extents and writes them back with z as 0; e.g. a width of 0.2
            // leaves 0.1, which becomes effectScale.
            dimensions[0] = this.targetSize.getData()[0] / 2.0f;
            dimensions[1] = this.targetSize.getData()[1] / 2.0f;
            this.targetSize.setData(dimensions);

            Matrix44F converted = Tool.convertPose2GLMatrix(trackableResult.getPose());
            float[] matrix = converted.getData();
            float[] modelViewProjection = new float[16];
            // Stored before applyMoveOrder changes the pose matrix in place.
            this.effectScale = this.targetSize.getData()[0];
            applyMoveOrder(matrix);
            // Projection times model-view, in that order, so the pose acts on the vertices first.
            Matrix.multiplyMM(modelViewProjection, 0, vuforiaManager.getProjectionMatrix().getData(), 0, matrix, 0);

            GLES20.glUseProgram(ShaderPrograms.oesProgram);
            GLES20.glVertexAttribPointer(ShaderPrograms.oesPositionLoc, 3, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
            GLES20.glVertexAttribPointer(ShaderPrograms.oesNormalLoc, 3, GLES20.GL_FLOAT, false, 0, this.normalBuffer);
            GLES20.glVertexAttribPointer(ShaderPrograms.oesTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, GlUtils.floatArrayToBuffer(this.transformedCoords));
            GLES20.glEnableVertexAttribArray(ShaderPrograms.oesPositionLoc);
            GLES20.glEnableVertexAttribArray(ShaderPrograms.oesNormalLoc);
            GLES20.glEnableVertexAttribArray(ShaderPrograms.oesTexCoordLoc);
            // Video frames need the GL_TEXTURE_EXTERNAL_OES target rather than GL_TEXTURE_2D; the
            // sampler uniform below points at this unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniformMatrix4fv(ShaderPrograms.oesMvpLoc, 1, false, modelViewProjection, 0);
            GLES20.glUniform1i(ShaderPrograms.oesSamplerLoc, 0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, this.indexBuffer);
            // Leaves no attribute array enabled and no program bound for the next draw.
            GLES20.glDisableVertexAttribArray(ShaderPrograms.oesPositionLoc);
            GLES20.glDisableVertexAttribArray(ShaderPrograms.oesNormalLoc);
            GLES20.glDisableVertexAttribArray(ShaderPrograms.oesTexCoordLoc);
            GLES20.glUseProgram(0);
            GlUtils.checkGlError("VideoPlayback renderFrame");
        }
    }

    /**
     * Multiplies (z, w, 0, 1) by a column-major 4x4 matrix and returns the first two results, so x
     * and y do not affect the output. E.g. [0] = 1, [5] = -1 and [13] = 1 map (0, 0) to (0, 1),
     * flipping the image vertically.
     */
    float[] transformPoint(float x, float y, float z, float w, float[] transform) {
        return new float[]{transform[0] * z + transform[4] * w + transform[12] * 1.0f, transform[1] * z + transform[5] * w + transform[13] * 1.0f};
    }

    @Override
    protected void onPlayerCreated() {
        // Since glGenTextures never returns 0 as a name, a non-zero id means the texture exists
        // and a repeat call creates no other.
        if (this.textureIds[0] != 0) {
            return;
        }
        GLES20.glGenTextures(1, this.textureIds, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureIds[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        this.player.setTextureId(this.textureIds[0]);
    }
}

/*
 * Draws a Gson-configured list of textured models on a tracked target, with drag rotation and
 * pinch zoom about a configurable centre, and repeated copies when multi is set. Each track call
 * starts background loads for missing geometry and draws nothing until every model reports loaded.
 * It then builds the hand transform, applies the effects, and draws each model once per instance
 * from the target pose. onDrag and onScale only change rotation and zoom state that the next track
 * call reads. reset() clears that state and enabled, while deleteFrames() frees the assets so that
 * they load again.
 */
package com.torvovex.arlibrary.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.torvovex.arlibrary.animation.Motion;
import com.torvovex.arlibrary.asset.ModelAsset;
import com.torvovex.arlibrary.resource.ResourceManager;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.ArTouchable;
import com.torvovex.arlibrary.vuforia.render.BaseTargetHandler;
import com.torvovex.arlibrary.vuforia.render.GlUtils;
import com.torvovex.arlibrary.vuforia.render.ShaderPrograms;
import com.google.gson.annotations.SerializedName;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;

import java.util.ArrayList;

public class ModelGroup extends BaseTargetHandler implements ArTouchable {

    @SerializedName("modellist")
    private ArrayList<ModelEntry> models;
    @SerializedName("handrotate")
    private boolean handRotate;
    /**
     * Axis ("x", "y", anything else means z) that rotationY turns, used only when handRotate is
     * off and handRotateYAxis is null.
     */
    @SerializedName("handrotate_x")
    private String handRotateXAxis;
    /**
     * Axis that rotationX turns when handRotate is off; it is checked before handRotateXAxis.
     */
    @SerializedName("handrotate_y")
    private String handRotateYAxis;
    @SerializedName("handscale")
    private boolean handScale;
    /**
     * Pivot point: the hand transform moves here, rotates, then moves back, so rotation happens
     * about this point and not the target origin.
     */
    @SerializedName("x_handrotate_center")
    private float handRotateCenterX;
    @SerializedName("y_handrotate_center")
    private float handRotateCenterY;
    @SerializedName("z_handrotate_center")
    private float handRotateCenterZ;

    /**
     * Number of track calls with a non-null result since the last acquisition; it drives
     * instanceCount.
     */
    private transient int frameCount;
    private transient float rotationX;
    private transient float rotationY;
    /**
     * Translation along z from pinch gestures, clamped to 0..120 by onScale.
     */
    private transient float zoom;
    /**
     * Number of copies drawn this frame; it starts at 1 and is recomputed after each draw when
     * multi is set.
     */
    private transient int instanceCount = 1;

    /**
     * One configured model. id selects the per-model effects, and the centre values are copied
     * into the asset's scaleX, scaleY and scaleZ fields when the asset is fetched.
     */
    private static class ModelEntry {
        @SerializedName("modelname")
        protected String modelName;
        @SerializedName("id")
        protected int id;
        @SerializedName("texture")
        protected String texture;
        @SerializedName("objname")
        protected String objectName;
        @SerializedName("center_x")
        protected float centerX;
        @SerializedName("center_y")
        protected float centerY;
        @SerializedName("center_z")
        protected float centerZ;
        protected transient ModelAsset model;
    }

    @Override
    public void track(final VuforiaManager vuforiaManager, TrackableResult result, boolean visible) {
        // With no result there is no pose, so nothing runs and frameCount does not advance.
        if (result == null)
            return;

        // reset keyframes on acquire of target
        if (!enabled && visible) {
            // This runs once per acquisition, because reset() is what clears enabled.
            enabled = true;
            frameCount = 0;
            instanceCount = 1;
            // Effect keyframes restart on each acquisition.
            for (Motion m : effects)
                m.reset();
        }

        frameCount++;

        // extract geometry from disk in background thread
        for (final ModelEntry entry : models) {
            // Geometry is fetched once per entry and loaded off the render thread. The entry stays
            // non-null until deleteFrames() clears it.
            if (entry.model == null) {
                entry.model = ResourceManager.getModel(entry.modelName);
                entry.model.fileName = entry.objectName;
                entry.model.scaleX = entry.centerX;
                entry.model.scaleY = entry.centerY;
                entry.model.scaleZ = entry.centerZ;
                // deleteFrames may clear entry.model before the thread runs.
                final ModelAsset model = entry.model;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        model.load();
                    }
                }).start();
            }

            // Returns at the first unloaded entry, so the group draws nothing until every model is
            // loaded. Entries after it do not start loading until it finishes.
            if (!entry.model.isLoaded())
                return;
        }

        float[] handRotation = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

        // Builds the hand transform as translate(centre), optional zoom along z, rotation, then
        // translate(-centre).
        if (handRotate || handScale || handRotateYAxis != null || handRotateXAxis != null) {
            Matrix.translateM(handRotation, 0, handRotateCenterX, handRotateCenterY, handRotateCenterZ);
            if (handScale)
                Matrix.translateM(handRotation, 0, 0, 0, zoom);
            if (handRotate) {
                // Full hand rotation turns about X by the vertical drag, then about Y by the
                // horizontal drag.
                Matrix.rotateM(handRotation, 0, rotationX, 1, 0, 0);
                Matrix.rotateM(handRotation, 0, rotationY, 0, 1, 0);
            } else if (handRotateYAxis != null) { // "locked" x-rotation
                switch (handRotateYAxis) {
                    case "x":
                        Matrix.rotateM(handRotation, 0, rotationX, 1, 0, 0);
                        break;
                    case "y":
                        Matrix.rotateM(handRotation, 0, rotationX, 0, 1, 0);
                        break;
                    default:
                        Matrix.rotateM(handRotation, 0, rotationX, 0, 0, 1);
                        break;
                }
            } else if (handRotateXAxis != null) { // "locked" y-rotation
                switch (handRotateXAxis) {
                    case "x":
                        Matrix.rotateM(handRotation, 0, rotationY, 1, 0, 0);
                        break;
                    case "y":
                        Matrix.rotateM(handRotation, 0, rotationY, 0, 1, 0);
                        break;
                    default:
                        Matrix.rotateM(handRotation, 0, rotationY, 0, 0, 1);
                        break;
                }
            }
            Matrix.translateM(handRotation, 0, -handRotateCenterX, -handRotateCenterY, -handRotateCenterZ);
        }

        float[] coordinateCorrection = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

        // Effects with id 0 go into a group-wide correction matrix shared by every model.
        applyEffectsOfType(coordinateCorrection, 0);

        // Saved so the caller's texture binding is restored after all the draws.
        int[] boundTexture = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, boundTexture, 0);

        for (ModelEntry entry : models) {
            int textureId;
            float[] modelRotation = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

            // load proper texture
            textureId = ResourceManager.loadTextureFromDisk(entry.texture).getImage().textureId[0];

            // Entries whose texture gives no valid id are skipped, and the other models still
            // draw.
            if (textureId <= 0) {
                continue;
            }

            // apply the model's own transform
            applyEffectsOfType(modelRotation, entry.id);

            for (int inst = 0; inst < instanceCount; inst++) {
                //Setup MV ( Model View ) first with Target Pose
                float modelView[] = Tool.convertPose2GLMatrix(result.getPose()).getData();
                float modelViewProjection[] = new float[16];

                //The Handrotate apply is not overriding the target pose Matrix instead multiply them first
                GlUtils.multiplyMatrices(modelView, handRotation, modelView);
                applyMoveOrder(modelView);

                if (multi != null && inst > 0) { // the first instance keeps the target pose
                    // Instance n is offset by n steps, scaled by scale to the power n and rotated
                    // by n times the angle. For example, inst 2 with xScale 0.5 gives 0.25.
                    applyOrderedTransform(modelView, inst * multi.xStep, inst * multi.yStep, inst * multi.zStep,
                            (float) (Math.pow(multi.xScale, inst)), (float) (Math.pow(multi.yScale, inst)), (float) (Math.pow(multi.zScale, inst)),
                            inst * multi.xRotate, inst * multi.yRotate, inst * multi.zRotate, multi.moveOrderIndices);
                }

                // Order of the final matrix: pose × hand × move order × instance offset × group
                // correction × model transform, with the projection applied last.
                GlUtils.multiplyMatrices(modelView, coordinateCorrection, modelView);

                GlUtils.multiplyMatrices(modelView, modelRotation, modelView);
                GlUtils.multiplyMatrices(vuforiaManager.getProjectionMatrix().getData(), modelView, modelViewProjection);

                // draw geometry
                GLES20.glUseProgram(ShaderPrograms.texProgram);

                GLES20.glVertexAttribPointer(ShaderPrograms.texPositionLoc, 3, GLES20.GL_FLOAT, false, 0, entry.model.getVertices());
                GLES20.glVertexAttribPointer(ShaderPrograms.texNormalLoc, 3, GLES20.GL_FLOAT, false, 0, entry.model.getNormals());
                GLES20.glVertexAttribPointer(ShaderPrograms.texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, entry.model.getTexCoords());

                GLES20.glEnableVertexAttribArray(ShaderPrograms.texPositionLoc);
                GLES20.glEnableVertexAttribArray(ShaderPrograms.texNormalLoc);
                GLES20.glEnableVertexAttribArray(ShaderPrograms.texCoordLoc);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

                GLES20.glUniformMatrix4fv(ShaderPrograms.texMvpLoc, 1, false, modelViewProjection, 0);
                GLES20.glUniform1i(ShaderPrograms.texSamplerLoc, 0);     // sampler unit 0

                // Draws non-indexed triangles straight from the model's arrays.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, entry.model.getVertexCount());

                GLES20.glDisableVertexAttribArray(ShaderPrograms.texPositionLoc);
                GLES20.glDisableVertexAttribArray(ShaderPrograms.texNormalLoc);
                GLES20.glDisableVertexAttribArray(ShaderPrograms.texCoordLoc);

                GLES20.glUseProgram(0);
            }
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTexture[0]); //Restore

        // This is computed after drawing, so it takes effect on the next frame. Integer division
        // needs multi.interval to be nonzero.
        if (multi != null) {   // handle multi-instance rendering specifics
            if (multi.loop) {
                // Cycle mode example with interval 30 and toCount 3: frame 95 gives
                // 95/30 = 3, 3 % 3 = 0, plus 1 = 1 copy.
                instanceCount = frameCount / multi.interval % multi.toCount + 1;
            } else {
                // Without cycling, one copy is added every interval frames, up to
                // toCount.
                instanceCount = frameCount / multi.interval + 1;
                if (instanceCount > multi.toCount)
                    instanceCount = multi.toCount;
            }
        }
    }

    @Override
    public boolean onScale(float scale) {
        // Each pinch callback moves zoom by a fixed 5 regardless of the scale size, then clamps
        // it. For example, 118 + 5 = 123 becomes 120.
        zoom += scale > 1.0f ? 5 : -5;
        zoom = zoom < 0.0f ? 0.0f : (zoom > 120.0f ? 120.0f : zoom);
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // not used
        return false;
    }

    @Override
    public boolean onTouchRelease(MotionEvent event) {
        // not used
        return false;
    }

    @Override
    public boolean onDrag(float distanceX, float distanceY) {
        // A vertical drag turns about X and a horizontal drag about Y; the angles accumulate
        // without bound until reset().
        rotationX += distanceY;
        rotationY += distanceX;
        return false;
    }

    @Override
    public void reset() {
        // frameCount, instanceCount and the loaded models are kept here; the next acquisition
        // restarts the counters.
        enabled = false;
        rotationX = 0;
        rotationY = 0;
        zoom = 0.0f;
    }

    @Override
    public boolean isTracked() {
        // Always false, so a caller waiting on tracking state never sees this group as tracked or
        // active.
        return false;
    }

    @Override
    public boolean isAnyTracked() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void deleteFrames() {
        // Shared assets are kept when they are freed only at the product end.
        if (productEnded == 0) {
            for (ModelEntry entry : models) {
                if (entry.model != null) {
                    ResourceManager.freeModel(entry.modelName);
                    ResourceManager.freeTexture(entry.texture);
                    // Clearing the asset makes the next track call fetch it and load it again.
                    entry.model = null;
                }
            }
        }
    }
}

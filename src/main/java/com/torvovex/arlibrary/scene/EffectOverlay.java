/*
 * Drives an effect layer on each track call. It always runs a type-1 SensorParticles emitter and
 * keeps a primary FramePlayer loaded from primaryTexturePath, reloading it whenever playback
 * reaches its end. A countdown blinkTimer, lowered once per call, chooses short windows in which a
 * translucent quad is drawn, and the call on which the secondary player is reloaded. reset()
 * restores the flags and timer and stops and unloads both players, but keeps the player objects
 * for reuse.
 */
package com.torvovex.arlibrary.scene;

import android.opengl.GLES20;

import com.torvovex.arlibrary.asset.PathAsset;
import com.torvovex.arlibrary.resource.ResourceManager;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.BaseTargetHandler;
import com.torvovex.arlibrary.vuforia.render.ShaderPrograms;
import com.torvovex.arlibrary.vuforia.render.FramePlayer;
import com.vuforia.TrackableResult;

public class EffectOverlay extends BaseTargetHandler {

    private FramePlayer primaryEffect;
    private FramePlayer secondaryEffect;
    private SensorParticles particles;

    /**
     * Identity matrix with the z axis flipped. It is passed directly as the MVP uniform, so the
     * blink quad is drawn without the target pose or the projection.
     */
    float[] modelMatrix = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1};
    public String primaryTexturePath;
    public String secondaryTexturePath;
    boolean loaded;
    int blinkTimer = (int) (Math.random() * 100000) % 300 + 100; // (100 ~ 399)

    @Override
    public void track(VuforiaManager vuforiaManager, TrackableResult result, boolean visible) {
        enabled = true;
        // Both flags are set on every call and are cleared only by reset().
        ended = true;

        if (particles == null)
            particles = new SensorParticles(1);

        particles.track(vuforiaManager, result, visible);

        // Created lazily on the first track call and kept across resets; reset() only stops and
        // unloads it.
        if (primaryEffect == null) {
            primaryEffect = new FramePlayer();
            primaryEffect.init();
        }

        // Loads on the first call after construction or reset, and again each time playback
        // reaches the end, so the primary effect repeats.
        if(!loaded || primaryEffect.getStatus() == FramePlayer.State.REACHED_END) {
            PathAsset primaryEffectPathAsset = ResourceManager.getMedia(primaryTexturePath);
            // Unloading first releases whatever the player held before the new load.
            primaryEffect.unload();
            primaryEffect.load(primaryEffectPathAsset.getPath(), FramePlayer.Trigger.ON_TEXTURE, true, 0);
            loaded = true;
        }

        // Draws only while the timer is 1..29 and timer % 12 < 6, which gives the windows 29..24,
        // 17..12 and 5..1. The timer counts down and is refilled at 10, so only the first two
        // windows are ever drawn.
        if (blinkTimer > 0 && blinkTimer < 30 && (blinkTimer % 12) < 6) {

            // The current binding is saved here and rebound at the end, because the draw binds
            // texture 0.
            int[] boundTexture = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, boundTexture, 0);

            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            GLES20.glUseProgram(ShaderPrograms.texProgram);

            GLES20.glVertexAttribPointer(ShaderPrograms.texPositionLoc, 3, GLES20.GL_FLOAT, false, 0, quadVertexBuffer);
            GLES20.glVertexAttribPointer(ShaderPrograms.texNormalLoc, 3, GLES20.GL_FLOAT, false, 0, normalBuffer);
            GLES20.glVertexAttribPointer(ShaderPrograms.texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

            GLES20.glEnableVertexAttribArray(ShaderPrograms.texPositionLoc);
            GLES20.glEnableVertexAttribArray(ShaderPrograms.texNormalLoc);
            GLES20.glEnableVertexAttribArray(ShaderPrograms.texCoordLoc);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            GLES20.glUniformMatrix4fv(ShaderPrograms.texMvpLoc, 1, false, modelMatrix, 0);
            GLES20.glUniform1f(ShaderPrograms.texOpacityLoc, 0.8f);

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

            GLES20.glDisableVertexAttribArray(ShaderPrograms.texPositionLoc);
            GLES20.glDisableVertexAttribArray(ShaderPrograms.texNormalLoc);
            GLES20.glDisableVertexAttribArray(ShaderPrograms.texCoordLoc);

            // Opacity goes back to 0 after the draw, so the shared program is not left at 0.8.
            GLES20.glUniform1f(ShaderPrograms.texOpacityLoc, 0.0f);

            GLES20.glUseProgram(0);

            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDepthFunc(GLES20.GL_LESS);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTexture[0]);   //Restore the texture binding
        }

        // Reached on the call after the second blink window. The secondary player is created once,
        // reloaded, and the timer is refilled with 100..399.
        if (blinkTimer == 10) {
            if (secondaryEffect == null) {
                secondaryEffect = new FramePlayer();
                secondaryEffect.init();
            }

            PathAsset secondaryEffectPathAsset = ResourceManager.getMedia(secondaryTexturePath);
            secondaryEffect.unload();
            secondaryEffect.load(secondaryEffectPathAsset.getPath(), FramePlayer.Trigger.ON_TEXTURE, true, 0);

            blinkTimer = (int) (Math.random() * 100000) % 300 + 100;
        }

        // The decrement also runs right after a refill, so a fresh timer of 100..399 reads 99..398
        // on the next call.
        blinkTimer--;
    }

    @Override
    public void reset() {
        enabled = false;
        ended = false;
        loaded = false;
        blinkTimer = (int) (Math.random() * 100000) % 300 + 100;

        if (particles != null)
            particles.reset();

        if (primaryEffect != null) {
            primaryEffect.stop();
            primaryEffect.unload();
        }

        if (secondaryEffect != null) {
            secondaryEffect.stop();
            secondaryEffect.unload();
        }

    }
}

/*
 * Plays a looping image sequence on an object target and spins it about one configured axis when
 * tapped. Each tap toggles the spin. Starting a spin picks a velocity and a decay with random
 * spread, and each drawn frame adds the velocity to the angle and subtracts the decay from the
 * velocity. Once the velocity reaches zero or changes sign against rotateStep, the spin stops at
 * its last angle.
 */
package com.torvovex.arlibrary.scene;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.MotionEvent;

import com.torvovex.arlibrary.asset.TextureAsset;
import com.torvovex.arlibrary.resource.ResourceManager;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.render.GlUtils;
import com.torvovex.arlibrary.vuforia.render.ShaderPrograms;
import com.google.gson.annotations.SerializedName;
import com.vuforia.ObjectTarget;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;

import java.util.HashMap;
import java.util.Map;

public class RotatingVideoRenderer extends VideoFrameRenderer {

  /**
   * Maps the configured axis name to the index that applyRotation switches on.
   */
  private static Map<String, Integer> axisIndices = new HashMap<>();

  static {
    axisIndices.put("x", 0);
    axisIndices.put("y", 1);
    axisIndices.put("z", 2);
  }

  @SerializedName("rotate_axis")
  private String rotateAxis;
  @SerializedName("rotate_step")
  private float rotateStep;
  @SerializedName("rotate_step_scope")
  private float rotateStepScope;
  @SerializedName("rotate_step_decay")
  private float rotateStepDecay;
  @SerializedName("rotate_step_decay_scope")
  private float rotateStepDecayScope;

  private transient boolean rotating;
  private transient float angle;
  private transient float angleVelocity;
  private transient float angleDecay;
  private transient int axisIndex;

  /**
   * Returns a uniform value in [-v/2, v/2). For example, v = 4 with a random draw of 0.25 gives 1
   * - 2 = -1.
   */
  private float randomRange(float v) {
    return ((float) Math.random() * v) - (v / 2);
  }

  private void applyRotation(float[] modelViewMatrix) {
    // With velocity 3 and decay 1, the angle grows by 3, 2 and 1, and the velocity reaches 0, so
    // the spin stops at 6 degrees.
    if (rotating) {
      angle += angleVelocity;
      angleVelocity -= angleDecay;
    }

    // This check also runs while idle. When rotateStep is 0, neither branch matches and the
    // velocity is left as it is.
    if ((rotateStep > 0 && angleVelocity <= 0) || (rotateStep < 0 && angleVelocity >= 0)) {
      angleVelocity = 0;
      rotating = false;
    }

    // The angle persists after a spin stops, so the quad keeps its last orientation until the next
    // start sets it back to 0.
    switch (axisIndex) {
    case 0:
      Matrix.rotateM(modelViewMatrix, 0, angle, 1, 0, 0);
      break;
    case 1:
      Matrix.rotateM(modelViewMatrix, 0, angle, 0, 1, 0);
      break;
    default:
      Matrix.rotateM(modelViewMatrix, 0, angle, 0, 0, 1);
      break;
    }
  }

  @Override
  public Action activate() {
    super.activate();
    // These values replace anything loaded from configuration: playback always loops, starting
    // needs a tap, and a reset always stops and frees frames.
    loop = true;
    beginTouchable = 1;
    stopTouchable = 0;
    // rotateAxis must be "x", "y" or "z". Any other value makes get return null, and unboxing it
    // to int throws.
    axisIndex = axisIndices.get(rotateAxis);
    return this;
  }

  @Override
  public void track(VuforiaManager manager, TrackableResult result, boolean found) {
    // start
    if (enabled == false && found == true) {
      // Unlike the parent, playback starts as soon as the target is found, whatever beginTouchable
      // says.
      enabled = true;
      frame = 0;
      frameTicks = 0;
      frameCount = 0;
      rotating = false;
      this.angle = 0;

      ended = true;
    }

    frameCount++;
    trackableResult = result;

    if (!ended) {
      return;
    }

    drawFrame(manager.getProjectionMatrix().getData());

    // next frame
    if (frameTicks++ >= interval) {
      advanceFrame();
      frameTicks = 0;
    }
  }

  @Override
  protected void drawFrame(float[] projMatrix) {
    TextureAsset asset = ResourceManager.loadTextureFromDisk(String.format(
        "%s_%05d.%s", textureList.namePrefix, frame, textureList.nameSuffix));
    // Without a tracking result there is no pose to draw on, so the frame is skipped.
    if (asset.getImage() == null || trackableResult == null) {
      return;
    }

    // A 640 by 480 frame gives 480 / 640 = 0.75.
    scaleFactor = 1.0f * asset.getImage().height / asset.getImage().width;

    // The cast assumes the tracked object is an ObjectTarget. Half of its first size component
    // becomes the effect scale.
    ObjectTarget objectTarget = (ObjectTarget) trackableResult.getTrackable();
    effectScale = objectTarget.getSize().getData()[0] / 2;
    
    float[] modelViewMatrix = Tool.convertPose2GLMatrix(trackableResult.getPose()).getData();
    float[] modelViewProjection = new float[16];
 
    // The configured move order is applied before the spin, so the spin happens in the
    // already-moved frame.
    applyMoveOrder(modelViewMatrix);

    applyRotation(modelViewMatrix);

    GlUtils.multiplyMatrices(projMatrix, modelViewMatrix, modelViewProjection);

    // Depth and blend state are set for this draw and restored at the end so later draws see
    // GL_LESS and no blending.
    GLES20.glDepthFunc(GLES20.GL_LEQUAL);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glUseProgram(ShaderPrograms.texProgram);
    GLES20.glVertexAttribPointer(ShaderPrograms.texPositionLoc, 3, GLES20.GL_FLOAT, false, 0, quadVertexBuffer);

    GLES20.glVertexAttribPointer(ShaderPrograms.texNormalLoc, 3, GLES20.GL_FLOAT,
        false, 0, normalBuffer);

    GLES20.glVertexAttribPointer(ShaderPrograms.texCoordLoc, 2, GLES20.GL_FLOAT,
        false, 0, texCoordBuffer);

    GLES20.glEnableVertexAttribArray(ShaderPrograms.texPositionLoc);
    GLES20.glEnableVertexAttribArray(ShaderPrograms.texNormalLoc);
    GLES20.glEnableVertexAttribArray(ShaderPrograms.texCoordLoc);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, asset.getImage().textureId[0]);
    GLES20.glUniformMatrix4fv(ShaderPrograms.texMvpLoc, 1, false, modelViewProjection, 0);
    GLES20.glUniform1i(ShaderPrograms.texSamplerLoc, 0);
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

    GLES20.glDisableVertexAttribArray(ShaderPrograms.texPositionLoc);
    GLES20.glDisableVertexAttribArray(ShaderPrograms.texNormalLoc);
    GLES20.glDisableVertexAttribArray(ShaderPrograms.texCoordLoc);

    GLES20.glUseProgram(0);

    GLES20.glDepthFunc(GLES20.GL_LESS);

    GLES20.glDisable(GLES20.GL_BLEND);

    GlUtils.checkGlError("VideoPlayback renderFrame");
  }

  @Override
  public boolean onTouch(MotionEvent ev) {
    PointF center = GlUtils.computeVideoOffset(GlUtils.translatePose(
        trackableResult.getPose(),
        touchOffsetX, touchOffsetY, touchOffsetZ), screenWidth, screenHeight);

    // Unlike the parent, the touch rectangle here is in raw pixels and is not scaled by screen
    // density.
    if (new RectF(center.x - touchAreaWidth / 2, center.y - touchAreaHeight / 2,
        center.x + touchAreaWidth / 2, center.y + touchAreaHeight / 2).contains(
        ev.getX(), ev.getY())) {

      // Taps count only while the sequence is playing. A second tap stops the spin at once but
      // keeps the velocity until the next start overwrites it.
      if (ended == true) {
        rotating = !rotating;

        if (rotating) {
          angleVelocity = rotateStep + randomRange(rotateStepScope);
          angleDecay = rotateStepDecay + randomRange(rotateStepDecayScope);
        }

        return eventTrans;
      }
    }
    return false;
  }

}

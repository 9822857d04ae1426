/*
 * Draws a numbered image sequence as a textured quad on the tracked target. Each frame is loaded
 * from disk by name, and the sequence advances once every interval + 1 tracking calls. A tap
 * starts playback when beginTouchable is non-zero. Release, reset or the end of the sequence stop
 * it, depending on loop and stopTouchable. Stopping frees the loaded textures, unless productEnded
 * prevents it. Optional multi settings draw several offset copies, whose number grows over time.
 */
package com.torvovex.arlibrary.scene;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.torvovex.arlibrary.animation.Motion;
import com.torvovex.arlibrary.asset.TextureAsset;
import com.torvovex.arlibrary.resource.ResourceManager;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.ArTouchable;
import com.torvovex.arlibrary.vuforia.render.BaseTargetHandler;
import com.torvovex.arlibrary.vuforia.render.GlUtils;
import com.torvovex.arlibrary.vuforia.render.PolygonHitTester;
import com.torvovex.arlibrary.vuforia.render.ShaderPrograms;
import com.vuforia.Matrix34F;
import com.vuforia.ObjectTarget;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;

import java.util.ArrayList;

public class VideoFrameRenderer extends BaseTargetHandler implements ArTouchable {

  /**
   * Shared by all instances and filled once, on the first tracking call that finds them still
   * zero.
   */
  protected static float screenWidth;
  protected static float screenHeight;
  protected static float screenDensity;

  /**
   * Counts tracking calls since the start, not images, and drives the number of copies drawn.
   */
  protected transient int frameCount;
  protected transient int frameTicks;
  /**
   * Height-to-width ratio of the current image, used by getScaledHeight.
   */
  protected transient float scaleFactor = 1;

  private transient int copyCount = 1;

  @Override
  public void track(VuforiaManager manager, TrackableResult result, boolean found) {
    if (screenWidth == 0) {
      DisplayMetrics dm = manager.activity.getResources().getDisplayMetrics();
      // A densityDpi of 480 gives a density of 3.0, which scales the touch rectangle.
      screenDensity = dm.densityDpi / 160.0f;
      screenWidth = dm.widthPixels;
      screenHeight = dm.heightPixels;
    }
    // start
    if (enabled == false && found == true) {
      enabled = true;
      frame = 0;
      frameTicks = 0;
      frameCount = 0;
      copyCount = 1;

      // With beginTouchable 0, playback starts at once. Otherwise it waits for onTouch to set
      // ended.
      if (beginTouchable == 0) {
        ended = true;
      }

      if (effects != null) {
        for (Motion motion : effects) {
          motion.reset();
        }
      }
    }

    // The count and the tracking result update even before playback starts, so taps can use the
    // current pose.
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

    // loop
    if (multi != null) {
      if (multi.loop) {
        // multi.interval must be non-zero. With interval 10 and toCount 3, frameCount 0–9
        // gives 1 copy, 10–19 gives 2, 20–29 gives 3, and 30 gives 1 again.
        copyCount = frameCount / multi.interval % multi.toCount + 1;
      } else {
        copyCount = frameCount / multi.interval + 1;
        // Without loop the copy count stops at toCount.
        if (copyCount > multi.toCount) {
          copyCount = multi.toCount;
          return;
        }
      }
    }
  }

  protected void drawFrame(float[] projMatrix) {
    TextureAsset asset = loadFrame();
    if (asset.getImage() == null) {
      return;
    }

    Matrix34F pose;

    if (trackableResult == null) {
      // Without a tracking result, the quad is drawn with an identity view and a z-flipped
      // projection instead of the target pose.
      projMatrix = new float[] { 1.0f, 0.0f, 0.0f, 0.0f,
          0.0f, 1.0f, 0.0f, 0.0f,
          0.0f, 0.0f, -1.0f, 0.0f,
          0.0f, 0.0f, 0.0f, 1.0f };
      effectScale = 1.0f;
      pose = new Matrix34F();
      pose.setData(new float[] {
          1.0f, 0.0f, 0.0f, 0.0f,
          0.0f, 1.0f, 0.0f, 0.0f,
          0.0f, 0.0f, 1.0f, 0.0f
        });
    } else {
      ObjectTarget objectTarget = (ObjectTarget) trackableResult.getTrackable();
      effectScale = objectTarget.getSize().getData()[0] / 2;
      pose = trackableResult.getPose();
    }

    scaleFactor = 1.0f * asset.getImage().height / asset.getImage().width;
    
    // Draws copyCount copies; copy i is offset by i times each multi step.
    for (int i = 0; i < copyCount; i ++ ) {
      // The pose is converted again for each copy because the transforms below change the matrix
      // in place.
      float[] modelViewMatrix = Tool.convertPose2GLMatrix(pose).getData();
      float[] modelViewProjection = new float[16];

      applyMoveOrder(modelViewMatrix);
     
      if (multi != null && i > 0) {
        applyOrderedTransform(modelViewMatrix, 
          i * multi.xStep, i * multi.yStep, i * multi.zStep, 
          i * multi.xScale, i * multi.yScale, i * multi.zScale, 
          i * multi.xRotate, i * multi.yRotate, i * multi.zRotate, 
          multi.moveOrderIndices);
      }

      // Only effects of type 0 are applied to the drawn quad.
      applyEffectsOfType(modelViewMatrix, 0);

      GlUtils.multiplyMatrices(projMatrix, modelViewMatrix, modelViewProjection);

      GLES20.glDepthFunc(GLES20.GL_LEQUAL);
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      GLES20.glUseProgram(ShaderPrograms.texProgram);

      GLES20.glVertexAttribPointer(ShaderPrograms.texPositionLoc, 3,
          GLES20.GL_FLOAT, false, 0, quadVertexBuffer);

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
      GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT,
          indexBuffer);

      GLES20.glDisableVertexAttribArray(ShaderPrograms.texPositionLoc);
      GLES20.glDisableVertexAttribArray(ShaderPrograms.texNormalLoc);
      GLES20.glDisableVertexAttribArray(ShaderPrograms.texCoordLoc);

      GLES20.glUseProgram(0);

      GLES20.glDepthFunc(GLES20.GL_LESS);

      GLES20.glDisable(GLES20.GL_BLEND);

      GlUtils.checkGlError("VideoPlayback renderFrame");

    }
  }

  @Override
  public boolean onScale(float factor) {

    return false;
  }

  @Override
  public boolean onDrag(float dx, float dy) {

    return false;
  }

  @Override
  public boolean onTouch(MotionEvent ev) {
    // A rectangle size of zero or less switches to the polygon test built from touchAreaPoints.
    if (touchAreaWidth <= 0 || touchAreaHeight <= 0) {

      // The points are x, y, z triples and need at least three of them.
      if (touchAreaPoints == null || touchAreaPoints.size() < 9
          || touchAreaPoints.size() % 3 != 0) {

        return false;
      }

      ArrayList<PointF> polygon = new ArrayList<>();
      Matrix34F pose = trackableResult.getPose();

      for (int i = 0; i < touchAreaPoints.size(); i += 3) {
        // Each point is truncated to int, moved by the target pose and projected to screen pixels.
        polygon.add(GlUtils.computeVideoOffset(
            GlUtils.translatePose(
                pose,
                touchAreaPoints.get(i).intValue(),
                touchAreaPoints.get(i + 1).intValue(),
                touchAreaPoints.get(i + 2).intValue()),
            screenWidth, screenHeight));
      }

      // A tap outside the area is ignored, and so is any tap while the sequence is already
      // playing.
      if (!new PolygonHitTester(polygon).containsPoint(ev.getX(), ev.getY()) || ended) {
        return false;
      }
    } else {
      PointF center = GlUtils.computeVideoOffset(GlUtils.translatePose(
          trackableResult.getPose(),
          touchOffsetX, touchOffsetY, touchOffsetZ), screenWidth, screenHeight);


      // A width of 100 at density 3.0 gives a rectangle 300 pixels wide, centred on the projected
      // touch offset.
      if (!new RectF(
          center.x - touchAreaWidth / 2 * screenDensity, center.y - touchAreaHeight / 2 * screenDensity,
          center.x + touchAreaWidth / 2 * screenDensity, center.y + touchAreaHeight / 2 * screenDensity).contains(
          ev.getX(), ev.getY()) || ended) {
        return false;
      }
    }

    // An accepted tap starts playback from the first frame.
    ended = true;
    frame = 0;

    return eventTrans;
  }

  @Override
  public void deactivate() {
    frameCount = 0;
    enabled = false;
    ended = false;

    // Unlike reset, this stops playback and frees frames whatever stopTouchable says.
    deleteFrames();
  }

  @Override
  public boolean onTouchRelease(MotionEvent ev) {
    // Lifting a finger stops a playing sequence. The method returns true only if one was playing.
    if (ended) {
      ended = false;
      deleteFrames();
      return true;
    }
    return false;
  }

  @Override
  public void reset() {
    frameCount = 0;
    enabled = false;

    // With stopTouchable non-zero, ended is kept, so a playing sequence goes on when the target
    // returns.
    if (stopTouchable == 0) {
      ended = false;
      deleteFrames();
    }
  }

  protected void advanceFrame() {
    // Past the last image, a loop jumps to loopStartIndex, stopTouchable 0 stops and frees, and
    // otherwise the frame holds: with 10 images, frame 10 steps back to 9.
    if (++frame >= textureList.frameCount) {
      if (loop) {
        frame = loopStartIndex;
      } else {
        if (stopTouchable == 0) {
          ended = false;
          deleteFrames();
        } else {
          frame--;
        }
      }
    }
  }

  @Override
  public void deleteFrames() {

    // Frames are freed only when productEnded is 0. Names follow the "prefix_NNNNN.ext" pattern,
    // e.g. frame 7 of prefix "clip" with extension "png" is "clip_00007.png".
    if (productEnded == 0) {
      for (int i = 0; i < textureList.frameCount; i++) {
        ResourceManager.freeTexture(String.format(
            "%s_%05d.%s", textureList.namePrefix, i, textureList.nameSuffix));
      }
    }
  }

  @Override
  public float getScaledHeight() {
    // With yScale 2 and a ratio of 0.75, the height is 1.5.
    return yScale * scaleFactor;
  }

  public TextureAsset loadFrame() {
    // Loads the image for the current frame index, using the same name pattern as deleteFrames.
    return ResourceManager.loadTextureFromDisk(String.format(
        "%s_%05d.%s", textureList.namePrefix, frame, textureList.nameSuffix));
  }
}

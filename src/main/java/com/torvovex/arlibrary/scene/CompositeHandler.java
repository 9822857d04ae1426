/*
 * Runs the primary model group on every tracking call and lets the fallback sequence play only
 * while at least one of the primary group's effects is active. Once no effect is active, the
 * fallback is rewound. Each tap raises the limit of every Spinner effect by 5 while it is below
 * 45, and restarts that spinner.
 */
package com.torvovex.arlibrary.scene;

import android.view.MotionEvent;

import com.torvovex.arlibrary.animation.Motion;
import com.torvovex.arlibrary.animation.Spinner;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.ArTouchable;
import com.torvovex.arlibrary.vuforia.render.BaseTargetHandler;
import com.vuforia.TrackableResult;

public class CompositeHandler extends BaseTargetHandler implements ArTouchable {

  public ModelGroup primary;
  public FrameSequenceBehavior fallback;

  @Override
  public void track(VuforiaManager manager, TrackableResult result, boolean found) {
    // Both flags are set on every call, so the handler counts as started and playing whenever it
    // is tracked.
    enabled = true;
    ended = true;

    primary.track(manager, result, found);

    // One active effect is enough: the fallback is tracked and the method returns, skipping the
    // reset below.
    for (Motion effect : primary.effects) {
      if (effect.isActive()) {
        fallback.track(manager, result, found);
        return;
      }
    }

    // No effect is active, or the list is empty, so the fallback goes back to its start.
    fallback.reset();
  }

  @Override
  public boolean isBusy() {
    return true;
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public boolean onScale(float increment) {
    return false;
  }

  @Override
  public boolean onDrag(float dx, float dy) {
    return false;
  }

  @Override
  public boolean onTouch(MotionEvent ev) {
    for (Motion motion : primary.effects) {
      if (motion instanceof Spinner) {
        Spinner spinner = (Spinner) motion;
        // A limit of 40 becomes 45 and the spinner restarts. A limit of 43 steps to 48. At 45 or
        // above, further taps change nothing.
        if (spinner.limit < 45) {
          spinner.limit += 5;
          motion.reset();
          motion.setActive(true);
        }
      }
    }
    // The tap counts as handled even when no spinner changed.
    return true;
  }

  @Override
  public boolean onTouchRelease(MotionEvent ev) {
    return false;
  }

  @Override
  public void reset() {
    enabled = false;
    ended = false;

    primary.reset();

    fallback.reset();
    // The effects are switched off after the reset, so the next track call rewinds the fallback
    // instead of playing it.
    for (Motion motion : primary.effects) {
      motion.setActive(false);
    }
  }

  @Override
  public boolean isTracked() {
    return false;
  }

  @Override
  public void deleteFrames() {
    primary.deleteFrames();
    fallback.deleteFrames();
  }

}

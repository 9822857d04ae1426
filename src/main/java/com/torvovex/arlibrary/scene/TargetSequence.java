/*
 * Plays a list of actions one after another on the same target. The inherited frame field serves
 * as the index of the next action to hand out. Tracking starts the first action when the target is
 * found and forwards each call to the current action. When that action is no longer tracked, it is
 * reset and the next one is tracked in the same call. Gesture events go to the current action
 * only. A tap it accepts sets touchHeld, which lets a busy action be replaced.
 */
package com.torvovex.arlibrary.scene;

import android.view.MotionEvent;

import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.render.ActionQueue;
import com.torvovex.arlibrary.vuforia.render.ArTouchable;
import com.torvovex.arlibrary.vuforia.render.BaseTargetHandler;
import com.vuforia.TrackableResult;

import java.util.ArrayList;

public class TargetSequence extends BaseTargetHandler implements ArTouchable, ActionQueue {

  private transient ArrayList<Action> handlers = new ArrayList<>();
  private transient Action current;
  private transient boolean touchHeld;

  public TargetSequence(boolean loop) {
    this.loop = loop;
  }

  /**
   * With three actions and loop set, frame 3 wraps to 0, action 0 is returned and frame becomes 1.
   * Without loop, null ends the sequence.
   */
  private Action nextHandler() {
    if (frame >= handlers.size()) {
      if (!loop) {
        return null;
      }

      frame = 0;
    }

    Action handler = handlers.get(frame);

    if (handler != null) {
      // Each action is reset before it is handed out, so it starts fresh even when it was used
      // earlier in a loop. Null entries are passed through.
      handler.reset();
    }

    frame++;
    touchHeld = false;

    return handler;
  }

  @Override
  public void track(VuforiaManager manager, TrackableResult result, boolean found) {
    if (!enabled && found) {
      enabled = true;
      frame = 0;
      current = nextHandler();
    }

    if (current != null) {
      current.track(manager, result, found);
    }

    // A busy action keeps the sequence in place unless no action in the list is tracked or a tap
    // was accepted since it started.
    if (isBusy() && !isAnyTracked() && !touchHeld) {
      return;
    }

    if (current != null && !current.isAnyTracked()) {
      // The finished action is reset before the switch, and the next action is tracked at once so
      // no call passes without one.
      current.reset();
      current = nextHandler();
      if (current != null) {
        current.track(manager, result, found);
      }
    }
  }

  @Override
  public boolean onScale(float factor) {
    if (current != null && current instanceof ArTouchable) {
      return ((ArTouchable) current).onScale(factor);
    }
    return false;
  }

  @Override
  public boolean onDrag(float dx, float dy) {
    if (current != null && current instanceof ArTouchable) {
      return ((ArTouchable) current).onDrag(dx, dy);
    }
    return false;
  }

  @Override
  public boolean onTouch(MotionEvent ev) {
    if (current != null && current instanceof ArTouchable) {
      // Only an accepted tap sets touchHeld. nextHandler clears it when the next action starts.
      boolean transFound = ((ArTouchable) current).onTouch(ev);
      if (transFound) {
        touchHeld = true;
      }
      return transFound;
    }
    return false;
  }

  @Override
  public boolean addHandler(Action handler) {
    return handlers.add(handler);
  }

  @Override
  public boolean onTouchRelease(MotionEvent ev) {
    if (current != null && current instanceof ArTouchable) {
      return ((ArTouchable) current).onTouchRelease(ev);
    }
    return false;
  }

  @Override
  public void reset() {
    enabled = false;
    // touchHeld is left as it is here. It is cleared when the first action is handed out again.
    current = null;
    frame = 0;
    for (Action handler : handlers) {
      handler.reset();
    }
  }

  /**
   * Taps reach the sequence while its current handler takes them.
   */
  @Override
  public boolean isActive() {
    return current != null && current.isActive();
  }

  @Override
  public boolean isBusy() {
    return current != null && current.isBusy();
  }

  @Override
  public void deleteFrames() {
    for (Action handler : handlers) {
      handler.deleteFrames();
    }
  }

  @Override
  public boolean isTracked() {
    return current != null && current.isTracked();
  }

  @Override
  public boolean isAnyTracked() {
    // Checks every action in the list, not just the current one.
    for (Action handler : handlers) {
      if (handler.isAnyTracked()) {
        return true;
      }
    }
    return false;
  }

}

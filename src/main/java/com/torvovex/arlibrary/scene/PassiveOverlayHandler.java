/*
 * Reports itself started and playing on every tracking call and clears both flags on reset,
 * without drawing anything or touching the tracking result.
 */
package com.torvovex.arlibrary.scene;

import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.BaseTargetHandler;
import com.vuforia.TrackableResult;

public class PassiveOverlayHandler extends BaseTargetHandler {

  @Override
  public void track(VuforiaManager manager, TrackableResult result, boolean found) {
    enabled = true;
    ended = true;
  }

  @Override
  public void reset() {
    enabled = false;
    ended = false;
  }

}

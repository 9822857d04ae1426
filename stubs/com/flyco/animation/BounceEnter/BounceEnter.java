package com.flyco.animation.BounceEnter;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Stand-in for the show animation of a dialog: the dialog grows from the centre.
 */
public class BounceEnter {

    /** Plays the animation on the dialog's view. */
    public void playOn(View view) {
        ScaleAnimation animation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        view.startAnimation(animation);
    }
}

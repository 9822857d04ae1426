/*
 * Plays one child Action at a time from the list that addHandler fills, and passes track and touch
 * calls on to the current child. When the target becomes visible while disabled, track picks a
 * child; after the child has tracked, track decides whether to move on. Once the child no longer
 * reports itself tracked, a persistent playlist, or one whose child consumed a touch, picks the
 * next child; otherwise the current child is dropped until reset. The loop and random flags set
 * the order that pickNext follows. The tracking queries report the current child's state.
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

public class BehaviorPlaylist extends BaseTargetHandler implements ActionQueue, ArTouchable {

    private transient boolean random;
    /**
     * Position in children of the last in-order pick. It starts at -1 so the first loop pick is 0,
     * and reset() leaves it alone, so a re-acquired target resumes the cycle where it stopped.
     */
    private transient int index;
    private transient ArrayList<Action> children = new ArrayList<>();
    /**
     * Child positions not yet played in shuffle mode. It is refilled with 0..size-1 when empty,
     * and reset() does not clear it.
     */
    private transient ArrayList<Integer> unplayedIndices = new ArrayList<>();
    private transient Action current;
    private transient boolean loop;
    /**
     * Set when the current child consumed a touch, which forces an advance on the next track call
     * even when the playlist is not persistent.
     */
    private transient boolean currentFinished;

    public BehaviorPlaylist(boolean persistent, boolean random, boolean loop) {
        this.persistent = persistent;
        this.random = random;
        this.loop = loop;
        index = -1;
    }

    private Action pickNext() {
        // loop is checked before random, so with both set the children play in order.
        if (loop) { // play all in order
            index++;

            if (index >= children.size()) {
                index = 0;
            }

            return children.get(index);

        } else if (random) { // play one at random

            // Picks with repeats: the product truncates to 0..9999, then is taken mod size. For
            // example, 3 children and 7342 give 7342 % 3 = 1.
            return children.get((int) (Math.random() * 10000) % children.size());

        } else { // play all in random order, not repeating
            // Shuffle without repeats: with 3 children the list becomes [0,1,2], each pick removes
            // one position, and the fourth pick refills it.
            if (unplayedIndices.size() == 0) {
                for (int i = 0; i < children.size(); i++)
                    unplayedIndices.add(i);
            }

            int rand = (int) (Math.random() * 10000) % unplayedIndices.size();
            // This local index shadows the field, so the loop cursor is not touched in this
            // branch.
            int index = unplayedIndices.get(rand);
            // rand is an int, so this calls remove by position, not remove of the Integer value.
            unplayedIndices.remove(rand);
            return children.get(index);
        }
    }

    @Override
    public void track(VuforiaManager vuforiaManager, TrackableResult result, boolean visible) {
        // Returning early keeps pickNext from indexing an empty list or taking a modulus by zero.
        if(children.size() == 0)
            return;

        // This runs once per acquisition, because only reset() clears enabled.
        if (!enabled && visible) {
            enabled = true;

            current = pickNext();
            if (current != null)
                current.reset();
            currentFinished = false;
        }

        if (current != null)
            current.track( vuforiaManager, result, visible );

        // isAnyTracked() mirrors current, so this reduces to: current is unlocked, and it either does
        // not consume touch or was finished by a touch. A non-persistent playlist then drops
        // current until reset.
        if (!isTracked() || isAnyTracked() || currentFinished) {
            if (current != null && !(current.isAnyTracked())) {
                if (persistent || currentFinished) {
                    current = pickNext();
                    if (current != null)
                        current.reset();
                    currentFinished = false;
                } else {
                    current = null;
                }
            }
        }

    }

    @Override
    public boolean onScale(float scale) {
        return false;
    }

    @Override
    public boolean onDrag(float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // A consumed touch marks the child finished; the next track call then treats it as done
        // and moves on.
        if(current != null && (current instanceof ArTouchable)) {
            boolean consumed = ((ArTouchable) current).onTouch( event );
            if (consumed)
                currentFinished = true;
            return consumed;
        }

        return false;
    }

    @Override
    public boolean onTouchRelease(MotionEvent event) {
        if(current != null && (current instanceof ArTouchable)) {
            return ((ArTouchable) current).onTouchRelease( event );
        }

        return false;
    }

    @Override
    public void reset() {
        if (current != null) {
            current.reset();
            // Only the current child frees its frames here; deleteFrames() frees them for every
            // child.
            current.deleteFrames();
        }

        enabled = false;
        current = null;
        frame = 0;
    }

    @Override
    public boolean isTracked() {
        return (current != null && current.isTracked());
    }

    @Override
    public boolean isAnyTracked() {
        return (current != null && current.isAnyTracked());
    }

    @Override
    public boolean isActive() {
        return (current != null && current.isActive());
    }

    @Override
    public void deleteFrames() {
        for (Action child : children) {
            child.deleteFrames();
        }
    }

    @Override
    public boolean addHandler(Action action) {
        return children.add( action );
    }
}

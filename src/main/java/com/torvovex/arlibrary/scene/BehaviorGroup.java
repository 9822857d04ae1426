/*
 * Fans each lifecycle call (track, deactivate, deleteFrames, reset) out to every child Action in
 * insertion order. The status queries isActive, isAnyTracked and isTracked return true as soon as
 * any child does, so an empty group reports false. A touch goes only to children that implement
 * ArTouchable, while scale, drag and release are not forwarded and return false. Children are
 * added through addHandler.
 */
package com.torvovex.arlibrary.scene;

import android.view.MotionEvent;

import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.render.ActionQueue;
import com.torvovex.arlibrary.vuforia.render.ArTouchable;
import com.vuforia.TrackableResult;

import java.util.ArrayList;

/**
 * Behavior group holds a list of behaviors and also delegates the ArTouchable interface.
 */
public class BehaviorGroup implements Action, ActionQueue, ArTouchable {
	
	/**
	 * transient keeps the child list out of Gson serialization, so it starts empty and is filled
	 * only through addHandler.
	 */
	private transient ArrayList<Action> behaviors = new ArrayList<Action>();
	
	public BehaviorGroup(){
		super();
	}

	public ArrayList<Action> getBehaviors() {
		return behaviors;
	}

	@Override
	public void track(VuforiaManager arContext, TrackableResult result,
			boolean visibility) {
		for(Action be : behaviors){
			be.track(arContext, result, visibility);
		}
	}

	@Override
	public boolean onScale(float scale_factor) {
		return false;
	}

	@Override
	public boolean onDrag(float dx, float dy) {
		return false;
	}

	/**
	 * Children are asked in insertion order, and the first one that returns true consumes the
	 * event, so later children never see it.
	 */
	@Override
	public boolean onTouch(MotionEvent e) {
		for(Action be : behaviors){
			if(be instanceof ArTouchable){
				ArTouchable at = (ArTouchable)be;
				if(at.onTouch(e)){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean addHandler(Action ac) {
		// Duplicates are kept, so an action added twice receives every fanned-out call twice.
		return behaviors.add(ac);
	}

	@Override
	public void deactivate() {
		for(Action be : behaviors){
			be.deactivate(); 
		}
	}

	@Override
	public void deleteFrames() {
		for(Action be : behaviors){
			be.deleteFrames(); 
		}
	}

	@Override
	public boolean onTouchRelease(MotionEvent e) {
		return false;
	}

	@Override
	public void reset() {
		for(Action be : behaviors){
			be.reset(); 
		}
	}

	@Override
	public boolean isActive() {
		for(Action be : behaviors){
			if(be.isActive()){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isAnyTracked() {
		for(Action be : behaviors){
			if(be.isAnyTracked()){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isTracked() {
		for(Action aa : behaviors){
			if(aa.isTracked()){
				return true;
			}
		}
		return false;
	}
}

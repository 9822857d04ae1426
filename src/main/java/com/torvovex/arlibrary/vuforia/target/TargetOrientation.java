package com.torvovex.arlibrary.vuforia.target;

import com.torvovex.arlibrary.vuforia.render.Action;
import com.vuforia.Matrix34F;
import com.vuforia.TrackableResult;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Tracks a sequence of named targets and checks their recorded positions against the device
 * rotation.
 */
public class TargetOrientation {
	public boolean looping;
	public boolean flipped;
	public Action node;
	public boolean active;
	public ArrayList<String> names;
	public int index;
	private int hitCount;
	private float[] yValues;
	private float[] xValues;

	/**
	 * Returns 1 when fewer poses were recorded than names, 2 when the values are out of order for
	 * the direction chosen by z, else 0; looping skips the order check. hitCount is reset on every
	 * path.
	 */
	public int evaluateOrientation(float z, boolean rotateLeft) {
		if (hitCount == names.size()) {
			if (looping) { // just check looping
				hitCount = 0;
				return 0;
			}
			// z is split into quarter turns; e.g. z = π falls in (3π/4, 5π/4], which is right when
			// not flipped, checked with direction -1 on yValues.
			float zDirection = 1;
			float[] values = xValues;
			// pick the values and direction based on the config
			if (flipped == false) {
				if (z <= Math.PI / 4 || z > Math.PI * 7 / 4) { // left
					zDirection = 1;
					values = yValues;
				} else if (z > Math.PI / 4 && z <= (Math.PI / 4) * 3) { // bottom
					zDirection = (rotateLeft ? -1 : 1);
					values = xValues;
				} else if (z > (Math.PI / 4) * 3 && z <= (Math.PI / 4) * 5) { // right
					zDirection = -1;
					values = yValues;
				} else { // top
					zDirection = (rotateLeft ? 1 : -1);
					values = xValues;
				}
			} else {
				if (z <= Math.PI / 4 || z > Math.PI * 7 / 4) { // right
					zDirection = -1;
					values = xValues;
				} else if (z > Math.PI / 4 && z <= (Math.PI / 4) * 3) { // bottom
					zDirection = (rotateLeft ? -1 : 1);
					values = yValues;
				} else if (z > (Math.PI / 4) * 3 && z <= (Math.PI / 4) * 5) { // left
					zDirection = 1;
					values = xValues;
				} else { // top
					zDirection = (rotateLeft ? 1 : -1);
					values = yValues;
				}
			}
			// check that the recorded values are ordered along the direction
			for (int i = 0; i < hitCount-1; i++) {
				if (values[i] * zDirection < values[i + 1] * zDirection) {
					hitCount = 0;
					return 2;
				}
			}
			hitCount = 0;
			return 0;
		}
		hitCount = 0;
		return 1;
	}

	/**
	 * Element 3 of the row-major 3x4 pose is the X translation and element 7 the Y translation.
	 * hitCount counts calls, so the same name seen twice counts twice.
	 */
	public void recordPose(final TrackableResult result, String name, int resultIndex) {
		if (name.equals(names.get(0))) {
			index = resultIndex;
			final Matrix34F p = result.getPose();

			yValues[0] = p.getData()[7];
			xValues[0] = p.getData()[3];
		} else if (names.contains(name)) {
			final Matrix34F p = result.getPose();
			int idx = names.indexOf(name);

			yValues[idx] = p.getData()[7];
			xValues[idx] = p.getData()[3];
		} else {
			return;
		}
		hitCount++;
	}

	/**
	 * Resets the names and both value arrays, sized to guids; hitCount is not reset here.
	 */
	public void initNames(String[] guids) {
		names = new ArrayList<String>();
		Collections.addAll(names, guids);
		yValues = new float[guids.length];
		xValues = new float[guids.length];
	}
}

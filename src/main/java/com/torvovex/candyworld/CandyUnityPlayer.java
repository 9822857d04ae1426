/*
 * Unity player subclass whose kill hook is overridden with an empty body, so the inherited kill
 * behaviour never runs.
 */
package com.torvovex.candyworld;

import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

public class CandyUnityPlayer extends UnityPlayer {

	public CandyUnityPlayer(ContextWrapper context) {
		super(context);
	}
	
	@Override
	protected void kill() {
		// Do not kill the process
	}	
}

/*
 * Holds an engine and forwards release to it.
 */
package org.almenex;

import org.almenex.core.Engine;

public class Player {

	private Engine engine;

	public Engine getEngine() {
		return engine;
	}

	public void release() {
		engine.release();
	}
	
}

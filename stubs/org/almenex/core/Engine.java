// Stand-in for the media library core (not served by a registry): makes the stages of an encoder's graph.
package org.almenex.core;

public interface Engine {

	OutputStage createOutputStage();

	Session createSession();

	void release();
}

// Stand-in for the media library core (not served by a registry): one step of a pipeline's work.
package org.almenex.core;

public interface Stepper {

	void step();
}

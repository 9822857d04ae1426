// Stand-in for the media library core (not served by a registry): the stage that writes an encoder's output.
package org.almenex.core;

public interface OutputStage {

	void setSize(int width, int height);

	void start();

	void stop();
}

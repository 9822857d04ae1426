// Stand-in for the media library core (not served by a registry): the base of its encoders. The
// subclass builds its graph from the engine of the source when it is made.
package org.almenex.core;

import java.util.ArrayList;
import java.util.List;

import org.almenex.AudioInfo;
import org.almenex.PlaybackListener;

public abstract class Encoder {

	protected final Engine factory;

	protected final List<Object> graph = new ArrayList<Object>();

	public Encoder(MediaSource input, PlaybackListener l) {
		this.factory = input.getEngine();
		buildGraph();
	}

	protected abstract void buildGraph();

	public void setAudioInfo(AudioInfo format) {
	}

	public void release() {
		graph.clear();
		factory.release();
	}
}

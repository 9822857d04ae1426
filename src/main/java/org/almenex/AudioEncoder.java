/*
 * Audio encoder that adds an output stage and, if one exists yet, an audio session to the
 * inherited graph. setAudioInfo creates the session from the format's sample rate and channel
 * count, so it must run before buildGraph for the session to join the graph. setSize, start and
 * stop use the output stage, which exists only after buildGraph.
 */
package org.almenex;

import org.almenex.core.MediaSource;
import org.almenex.core.OutputStage;
import org.almenex.core.Session;

/**
 * Audio encoder whose session is set up from an {@link AudioInfo}.
 */
public class AudioEncoder extends org.almenex.core.Encoder {

	private boolean started;
	private OutputStage output;
	private Session encoder;

	public AudioEncoder(MediaSource input, PlaybackListener l) {
		super(input, l);
	}

	@Override
	protected void buildGraph() {
		output = factory.createOutputStage();
		graph.add(output);
		// encoder is null until setAudioInfo has run; otherwise no session is added here.
		if (encoder != null) {
			graph.add(encoder);
		}
	}

	public void setSize(int width, int height) {
		output.setSize(width, height);
	}

	@Override
	public void setAudioInfo(AudioInfo format) {
		super.setAudioInfo(format);
		encoder = factory.createSession();
		encoder.setAudioParameters(format.getSampleRate(), format.getChannelCount());
	}

	@Override
	public void release() {
		super.release();
	}

	public void start() {
		// A repeated start is a no-op; stop likewise acts only while started.
		if (started) {
			return;
		}
		started = true;
		output.start();
	}

	public void stop() {
		if (!started) {
			return;
		}
		output.stop();
		started = false;
	}

}

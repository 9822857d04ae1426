// Stand-in for the media library core (not served by a registry): an encoding session that samples are handed to.
package org.almenex.core;

public interface Session {

	void setAudioParameters(int sampleRate, int channelCount);

	Notifier getNotifier();

	void accept(Sample sample);
}

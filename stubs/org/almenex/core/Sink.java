// Stand-in for the media library core (not served by a registry): a stage that takes samples of one track.
package org.almenex.core;

public interface Sink {

	Notifier getNotifier();

	int getTrackId();

	void clearBuffer();

	void setInputFormat(MediaFormat format);

	MediaFormat getOutputFormat();

	void setOutputFormat(MediaFormat format);

	void configure();

	void start();

	void stop();

	void selectTrack(int trackId);
}

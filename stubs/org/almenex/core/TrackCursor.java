// Stand-in for the media library core (not served by a registry): a track's read position over its samples.
package org.almenex.core;

public interface TrackCursor extends SampleSource {

	int getTrackId();

	void clearBuffer();

	Notifier getNotifier();

	void commit(Sample sample);

	void advance();
}

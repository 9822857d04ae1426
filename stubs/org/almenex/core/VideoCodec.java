// Stand-in for the media library core (not served by a registry): a codec of video tracks.
package org.almenex.core;

public interface VideoCodec extends Codec {

	int addTrack(MediaFormat format);

	void selectTrack(int trackIndex);

	void connectTrack(int trackIndex, int sinkTrackId);

	void start();
}

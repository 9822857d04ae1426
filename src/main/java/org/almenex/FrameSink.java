package org.almenex;

import java.nio.ByteBuffer;

import org.almenex.core.MediaFormat;
import org.almenex.core.Pair;

/**
 * Adds frames to an output sink of some sort.
 */
public interface FrameSink {
	
	/**
	 * Writes a frame.
	 * 
	 * @param data
	 *            encoded data
	 * @param timestamp
	 *            output timing
	 */
	void write(ByteBuffer data, long timestamp);
	
	/**
	 * @return stream format
	 */
	MediaFormat getFormat();
	
	/**
	 * @return a pair of timestamps
	 */
	Pair<Long, Long> getTimestamps();

}

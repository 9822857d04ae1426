package org.almenex;

import org.almenex.core.CodecFormat;

/**
 * Pipeline stage that frames are queued to.
 */
public interface Codec extends Pipeline {

	/**
	 * Queue a frame with given index and timestamp.
	 * @param index frame index
	 * @param timestamp frame timestamp
	 * @param mats matrix values
	 */
	void queueFrame(int index, long timestamp, float[] mats);

	/**
	 * Configure with format.
	 * @param format format to use
	 */
	void configure(CodecFormat format);

	/**
	 * Starts the codec.
	 */
	void start();

	/**
	 * @return buffer count
	 */
	int getBufferCount();
	
}

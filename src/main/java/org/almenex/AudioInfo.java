package org.almenex;

import org.almenex.core.MediaFormat;

/**
 * Information for an encoded audio stream.
 */
public abstract class AudioInfo extends MediaFormat {

	/**
	 * Name of the codec.
	 */
	private String codecName;

	/**
	 * @return name of the codec
	 */
	public String getCodecName() {
		// Null until a subclass calls setCodecName.
		return this.codecName;
	}

	/**
	 * Set the target bit rate.
	 * 
	 * @param value
	 *            bit-rate
	 */
	public void setBitrate(int value) {
		// Stored under the "bitrate" key, so readers must use that exact spelling.
		this.setInteger("bitrate", value);
	}

	/**
	 * Set the codec name.
	 * 
	 * @param name
	 *            name of the codec
	 */
	protected void setCodecName(String name) {
		this.codecName = name;
	}

	/**
	 * Gets the sample-rate.
	 * 
	 * @return the audio sample-rate; throws RuntimeException if rate not
	 *         available
	 */
	public int getSampleRate() {
		// A missing key shows up as NullPointerException from getInteger. Callers get a
		// RuntimeException with a fixed message instead.
		try {
			return this.getInteger("sample-rate");
		} catch (NullPointerException npe) {
			throw new RuntimeException("No info available.");
		}
	}

	/**
	 * Sets the encoding profile for AAC.
	 * 
	 * @param profile
	 *            - encoding profile
	 */
	public void setAacProfile(int profile) {
		this.setInteger("aac-profile", profile);
	}

	/**
	 * Gets the channel count.
	 * 
	 * @return the channel count; throws RuntimeException if it is not
	 *         available
	 */
	public int getChannelCount() {
		// Same conversion as getSampleRate.
		try {
			return this.getInteger("channel-count");
		} catch (NullPointerException npe) {
			throw new RuntimeException("No info available.");
		}
	}

}

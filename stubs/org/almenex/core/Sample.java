// Stand-in for the media library core (not served by a registry): a sample of a given format.
// empty() is the one sample that marks a track without data.
package org.almenex.core;

public class Sample {

	private static final Sample EMPTY = new Sample(null);

	private final MediaFormat format;

	public Sample(MediaFormat format) {
		this.format = format;
	}

	public static Sample empty() {
		return EMPTY;
	}

	public MediaFormat getFormat() {
		return format;
	}
}

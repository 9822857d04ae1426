// Stand-in for the media library's frame size (the library is not served by a registry).
package org.almenex.core;

public class FrameSize {

	private final int width;

	private final int height;

	public FrameSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

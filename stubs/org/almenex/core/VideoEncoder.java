// Stand-in for the media library's video encoder, which has no served package here. It does not
// compress: each frame drawn between beginFrame and endFrame is read back from GL and written to
// the target file as raw RGBA rows (width * height * 4 bytes a frame). The listener hears of
// start, stop and errors.
package org.almenex.core;

import android.opengl.GLES20;

import org.almenex.PlaybackListener;
import org.almenex.render.gl.FrameBuffer;
import org.almenex.render.gl.GlContext;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class VideoEncoder {

	private final String path;

	private final FrameSize size;

	private final PlaybackListener listener;

	private final FrameBuffer frame = new FrameBuffer(GlContext.getInstance());

	private ByteBuffer pixels;

	private OutputStream out;

	public VideoEncoder(String path, FrameSize size, PlaybackListener listener) {
		this.path = path;
		this.size = size;
		this.listener = listener;
	}

	public void start() {
		try {
			out = new BufferedOutputStream(new FileOutputStream(path));
			listener.onStart();
		} catch (IOException e) {
			listener.onError(e);
		}
	}

	public boolean isStarted() {
		return out != null;
	}

	/**
	 * Binds the encoder's frame on the GL thread; false when not started.
	 */
	public boolean beginFrame() {
		if (out == null) {
			return false;
		}
		if (pixels == null) {
			frame.setSize(size);
			pixels = ByteBuffer.allocateDirect(size.getWidth() * size.getHeight() * 4);
		}
		frame.bind();
		return true;
	}

	public void endFrame() {
		pixels.clear();
		GLES20.glReadPixels(0, 0, size.getWidth(), size.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		frame.unbind();
		writeFrame(pixels);
	}

	/**
	 * Appends one frame; a failed write closes the file and reports the error.
	 */
	private void writeFrame(ByteBuffer data) {
		if (out == null) {
			return;
		}
		try {
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			out.write(bytes);
		} catch (IOException e) {
			close();
			listener.onError(e);
		}
	}

	public void stop() {
		if (out == null) {
			return;
		}
		IOException error = close();
		if (error == null) {
			listener.onStop();
		} else {
			listener.onError(error);
		}
	}

	private IOException close() {
		try {
			out.close();
			return null;
		} catch (IOException e) {
			return e;
		} finally {
			out = null;
		}
	}
}

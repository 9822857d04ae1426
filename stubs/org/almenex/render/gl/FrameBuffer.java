// Stand-in for the media library's off-screen frame buffer: a GL framebuffer object with a colour
// texture and a depth buffer of the given size. GL objects are made on the GL thread by setSize.
package org.almenex.render.gl;

import android.opengl.GLES20;

import org.almenex.core.FrameSize;

public class FrameBuffer {

	private final int[] ids = new int[3]; // framebuffer, texture, depth buffer

	private FrameSize size;

	public FrameBuffer(GlContext context) {
		// the GL objects are made on the context current when setSize runs
	}

	public void setSize(FrameSize size) {
		release();
		this.size = size;
		GLES20.glGenFramebuffers(1, ids, 0);
		GLES20.glGenTextures(1, ids, 1);
		GLES20.glGenRenderbuffers(1, ids, 2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size.getWidth(), size.getHeight(), 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, ids[2]);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, size.getWidth(), size.getHeight());
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[1], 0);
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, ids[2]);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public void bind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
		GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
	}

	public void unbind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	public int getTexture() {
		return ids[1];
	}

	private void release() {
		if (size == null) {
			return;
		}
		GLES20.glDeleteFramebuffers(1, ids, 0);
		GLES20.glDeleteTextures(1, ids, 1);
		GLES20.glDeleteRenderbuffers(1, ids, 2);
	}
}

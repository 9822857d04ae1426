// Stand-in for the media library's texture renderer: draws a 2D texture over the whole viewport.
// Made and used on the GL thread.
package org.almenex.render.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureQuad {

	private static final String VERTEX = "attribute vec2 pos; varying vec2 uv;"
			+ "void main() { uv = pos * 0.5 + 0.5; gl_Position = vec4(pos, 0.0, 1.0); }";

	private static final String FRAGMENT = "precision mediump float; varying vec2 uv; uniform sampler2D tex;"
			+ "void main() { gl_FragColor = texture2D(tex, uv); }";

	private final FloatBuffer corners = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
			.asFloatBuffer().put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });

	private int program;

	public TextureQuad() {
		corners.position(0);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(program);
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public void draw(int texture) {
		GLES20.glUseProgram(program);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
		int pos = GLES20.glGetAttribLocation(program, "pos");
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, corners);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(pos);
	}

	public void release() {
		GLES20.glDeleteProgram(program);
		program = 0;
	}
}

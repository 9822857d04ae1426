// Stand-in for the media library's GL context holder: one shared instance for the GL objects made
// on the current EGL context (the library is not served by a registry).
package org.almenex.render.gl;

public class GlContext {

	private static final GlContext instance = new GlContext();

	public static GlContext getInstance() {
		return instance;
	}
}

package com.torvovex.arlibrary.vuforia.render;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The GL ES 2.0 surface the AR scene is drawn on.
 */
public class ArGlView extends GLSurfaceView {
    public ArGlView(Context context) {
        super(context);
    }

    /**
     * A translucent view keeps an alpha channel so the camera shows through.
     */
    public void init(boolean translucent, int depth, int stencil) {
        setEGLContextClientVersion(2);
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}

package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the RenderScript support library: hands on to the framework's
 * android.renderscript.RenderScript.
 */
public class RenderScript {
    final android.renderscript.RenderScript rs;

    private RenderScript(android.renderscript.RenderScript rs) {
        this.rs = rs;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(android.renderscript.RenderScript.create(context));
    }

    public void destroy() {
        rs.destroy();
    }
}

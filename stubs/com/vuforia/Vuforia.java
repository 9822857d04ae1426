// Stand-in for the Vuforia engine (not available). A licence key is never accepted: init() then
// reports a licence error. Without a key the engine starts with no licence check.
package com.vuforia;

import android.app.Activity;

public class Vuforia {
    public static final int INIT_LICENSE_ERROR = -2;

    public interface UpdateCallback {
        void onUpdate(State state);
    }

    private static String licenseKey;
    private static UpdateCallback callback;

    public static void setInitParameters(Activity activity, int flags, String key) {
        licenseKey = key;
    }

    /** Returns 100 when done, or a negative error code. */
    public static int init() {
        return licenseKey != null ? INIT_LICENSE_ERROR : 100;
    }

    public static void deinit() {
        callback = null;
    }

    public static void registerCallback(UpdateCallback updateCallback) {
        callback = updateCallback;
    }

    static void update(State state) {
        if (callback != null)
            callback.onUpdate(state);
    }

    /** The stand-in draws no video background, so the GL surface needs no set-up. */
    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }

    public static boolean requiresAlpha() {
        return false;
    }

    public static boolean setHint(long hint, int value) {
        return true;
    }
}

/*
 * initialize() sets the screen orientation and init parameters, runs Vuforia.init(), then the
 * callback's tracker, target-finder and tracker-start steps, and registers this object for
 * per-frame updates only if all of them succeed. startCamera() records the direction and
 * projection matrix; pause() and resume() stop and restart the camera with that remembered
 * direction, and shutdown() tears down in reverse order. Each frame Vuforia calls onUpdate(),
 * which forwards the state to the callback on the UI thread.
 */
package com.torvovex.arlibrary.vuforia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vuforia.CameraDevice;
import com.vuforia.Matrix44F;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.Vuforia;

/**
 * The AR session: initialises Vuforia and the callback's tracker and dataset, runs the camera, and
 * passes each frame's state on to the callback on the UI thread.
 */
public class VuforiaManager implements Vuforia.UpdateCallback {
    public Activity activity;
    private final ArCallback callback;
    private String licenseKey;
    /**
     * Stays -1 until startCamera() succeeds once, so resume() does nothing before that.
     */
    private int cameraDirection = -1;
    private boolean cameraRunning;
    private Matrix44F projectionMatrix;

    public VuforiaManager(ArCallback callback) {
        this.callback = callback;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * Reports the outcome to onInitDone on the UI thread, with null on success.
     */
    public void initialize(Activity activity, int screenOrientation) {
        this.activity = activity;
        activity.setRequestedOrientation(screenOrientation);
        Vuforia.setInitParameters(activity, 0, licenseKey);

        VuforiaException error = null;
        int progress = Vuforia.init();
        // The else-if chain stops at the first failing step, so later steps never run and no
        // update callback is registered after a failure.
        if (progress < 0)
            error = new VuforiaException(progress == Vuforia.INIT_LICENSE_ERROR ? "Licence key refused" : "Vuforia init failed: " + progress);
        else if (!callback.initTracker())
            error = new VuforiaException("Tracker init failed");
        else if (!callback.initTargetFinder())
            error = new VuforiaException("Loading the targets failed");
        else if (!callback.startTracker())
            error = new VuforiaException("Starting the tracker failed");
        else
            Vuforia.registerCallback(this);

        final VuforiaException result = error;
        // onInitDone runs on the main thread whatever thread called initialize().
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitDone(result);
            }
        });
    }

    /**
     * Direction 0 is the default camera, 1 the back and 2 the front one.
     */
    public void startCamera(int cameraDirection) throws VuforiaException {
        CameraDevice camera = CameraDevice.getInstance();
        // If init fails, start() is not attempted and the fields keep their values, so resume()
        // retries the last direction that worked.
        if (!camera.init(cameraDirection) || !camera.start())
            throw new VuforiaException("Unable to open camera " + cameraDirection);
        this.cameraDirection = cameraDirection;
        cameraRunning = true;
        // Near and far clipping planes of 10 and 5000 for the GL projection.
        projectionMatrix = Tool.getProjectionGL(camera.getCameraCalibration(), 10.0f, 5000.0f);
    }

    public void stopCamera() {
        // The flag makes a repeated call do nothing: pause() followed by shutdown() stops the
        // camera only once.
        if (cameraRunning) {
            CameraDevice.getInstance().stop();
            CameraDevice.getInstance().deinit();
            cameraRunning = false;
        }
    }

    public void pause() throws VuforiaException {
        stopCamera();
    }

    public void resume() throws VuforiaException {
        if (!cameraRunning && cameraDirection != -1)
            startCamera(cameraDirection);
    }

    public void shutdown() throws VuforiaException {
        stopCamera();
        callback.stopTracker();
        callback.unloadDataSet();
        callback.deinitTracker();
        Vuforia.deinit();
    }

    public void onSurfaceCreated() {
        Vuforia.onSurfaceCreated();
    }

    public void onSurfaceChanged(int width, int height) {
        Vuforia.onSurfaceChanged(width, height);
    }

    public Matrix44F getProjectionMatrix() {
        return projectionMatrix;
    }

    @Override
    public void onUpdate(final State state) {
        // activity is set by the time this runs, because registerCallback is only reached inside
        // initialize() after the assignment.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onStateUpdated(state);
            }
        });
    }
}

package com.torvovex.arlibrary.vuforia.tracking;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.WindowManager;

import com.torvovex.arlibrary.scene.BehaviorGroup;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.render.ArTouchable;
import com.torvovex.arlibrary.vuforia.render.ShaderPrograms;
import com.torvovex.arlibrary.vuforia.render.ViewRecorder;
import com.torvovex.arlibrary.vuforia.target.TargetOrientation;
import com.vuforia.Renderer;
import com.vuforia.TrackableResult;
import com.vuforia.Vuforia;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.almenex.PlaybackListener;
import org.almenex.core.FrameSize;
import org.almenex.render.gl.FrameBuffer;
import org.almenex.render.gl.GlContext;
import org.almenex.render.gl.TextureQuad;

/**
 * Handles OpenGL rendering and framebuffer operations for AR.
 */
public class TrackingRenderer implements GLSurfaceView.Renderer, SensorEventListener {
    /**
     * Called with true when the recorder stops and false when it reports an error.
     */
    public interface RecordingListener {
        void onRecordingEnded(boolean saved);
    }
    public interface ScreenshotCallback {
        void onBitmapReady(Bitmap bitmap);
    }
    // ----------------------- Fields -----------------------
    private boolean captureRequested; // We will capture the next frame and publish it
    private boolean recording;
    private float heading;
    private Rect viewport;
    private int screenWidth;
    private int screenHeight;
    private RecordingListener listener;
    private ScreenshotCallback screenshotCallback;
    private VuforiaManager arHost;
    private TextureQuad renderer;
    private com.vuforia.Renderer vuforiaRenderer;
    private ViewRecorder recorder;
    private List<Action> activeTrackables = new ArrayList<>();
    private List<Action> persistentTrackables = new ArrayList<>();
    private boolean reflected;
    private FrameBuffer renderHelper;
    public ArrayList<TargetOrientation> imageTargets; // Trackables that have an orientation
    public Map<String, Action> namedTrackables; // Trackables without an orientation
    public boolean enabled = false;

    /**
     * The screen size is read once here. Screenshots always grab that full area, even if the
     * surface is later resized.
     */
    public TrackingRenderer(Activity activity, VuforiaManager arHost) {
        this.renderHelper = new FrameBuffer(GlContext.getInstance());
        this.arHost = arHost;

        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        // Initialize the playback container and listener
        recorder = new ViewRecorder(activity, new PlaybackListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onStop() {
                if(listener != null)
                    listener.onRecordingEnded(true);
            }

            @Override
            public void onError(Exception e) {
                if(listener != null)
                    listener.onRecordingEnded(false);
                e.printStackTrace();
            }

            @Override
            public void onProgress(float progress) {

            }
        });
    }

    /**
     * Take a screenshot grab of the framebuffer in the given rectangle.
     * @param w width of the screenshot grab rectangle.
     * @param h height of the screenshot grab rectangle.
     * @param gl Valid OpenGL instance.
     */
    private void captureFrame(int x, int y, int w, int h, GL10 gl)
    {
        // The pixels are read synchronously on the GL thread. Only the reordering and Bitmap
        // creation move to a worker thread, which is also where the callback runs.
        final int[] ib = new int[w * h];
        IntBuffer ibb = IntBuffer.wrap(ib);
        ibb.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ibb);

        // Fix pixelorder for Bitmap
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                int[] ib2 = new int[w * h];
                for (int i = 0; i < h; i++)
                    for (int j = 0; j < w; j++)
                    {
                        int pix = ib[i * w + j];
                        // On a little-endian device the RGBA bytes read as an int come out as
                        // ABGR, so red and blue are swapped to get ARGB. For example, 0xFF0000FF
                        // becomes 0xFFFF0000 (opaque red).
                        int pb = (pix >> 16) & 0xff;
                        int pr = (pix << 16) & 0xff0000;
                        int pix1 = (pix & 0xff00ff00) | pr | pb;
                        // GL rows start at the bottom and Bitmap rows at the top, so rows are
                        // written in reverse order.
                        ib2[(h - i - 1) * w + j] = pix1;
                    }
                Bitmap bitmap = Bitmap.createBitmap(ib2, w, h,
                        Bitmap.Config.ARGB_8888);
                screenshotCallback.onBitmapReady(bitmap);
            }
        };
        t.start();
    }

    /**
     * Fetch the Vuforia renderer and set up the rendering pipeline.
     */
    private void initRendering() {
        vuforiaRenderer = Renderer.getInstance();
        // Define clear color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, Vuforia.requiresAlpha() ? 0.0f : 1.0f);
        ShaderPrograms.initShaderPrograms();
    }

    /**
     * Ask the vuforiaRenderer of a new frame and display it. This function drives
     * all of the display operations.
     */
    private void renderFrame() {
        // The video background is drawn before depth testing is enabled, so it never occludes the
        // content drawn after it. Every begin must be matched by the end at the bottom.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Get the state from Vuforia and mark the beginning of a rendering section
        com.vuforia.State state = vuforiaRenderer.begin();

        // Explicitly render the Video Background
        vuforiaRenderer.drawVideoBackground();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        // A reflection value of 1 means the video background is mirrored
        if(vuforiaRenderer.getVideoBackgroundConfig().getReflection() == 1) {
            GLES20.glFrontFace(GLES20.GL_CW);  //Front camera
            reflected = true;
        } else {
            GLES20.glFrontFace(GLES20.GL_CCW);   //Back camera
            reflected = false;
        }

        // Build a list of the new active trackables
        List<Action> newActiveTrackables = new ArrayList<>();
        int resultCount = state.getNumTrackableResults();
        ArrayList<String> triggeredNames = new ArrayList<>();

        // Do trackable detection based on orientation
        if(resultCount > 1 && imageTargets != null) { // Requires more than one result and a list of oriented nodes
            // Everyone needs to know about what they're seeing
            for (int tr=0; tr<resultCount; tr++) {
                TrackableResult result = state.getTrackableResult(tr);
                String name = result.getTrackable().getName();

                // Allow anyone who's interested to store this
                for (TargetOrientation node : imageTargets)
                    node.recordPose(result, name, tr);
            }
            
            // Check each oriented node and populate the lists from above
            for(TargetOrientation oTarget : imageTargets) {
                // Case 0 tracks the group's behaviors, then falls through so its names are also
                // collected. Any other return value leaves the node out of this frame.
                switch (oTarget.evaluateOrientation(heading, reflected)) {
                    case 0: // 0 == This node matched, and we have a trackable result for it
                        Action node = oTarget.node;
                        // oTarget.index is used as a result index for this frame's state, so it
                        // must be below resultCount.
                        TrackableResult result = state.getTrackableResult(oTarget.index);

                        // If this is a behavior group, update all of the behaviors at this level with the pose
                        if (node instanceof BehaviorGroup) {
                            for(Action e : ((BehaviorGroup) node).getBehaviors()) {
                                e.track(arHost, result, true);
                                // A behavior reached through several nodes is still tracked into
                                // the new list only once.
                                if(!newActiveTrackables.contains(e))
                                    newActiveTrackables.add(e);
                            }
                        }
                        // fall through
                    case 2: // 2 == Collect the names this node consumed unless it is active
                        if (!oTarget.active)
                            triggeredNames.addAll(oTarget.names);
                        break;
                }
            }
        }

        // Add/continue any trackable results for anything we didn't detect through oriented nodes
        if(namedTrackables != null) {
            for (int tr = 0; tr < resultCount; tr++) {
                TrackableResult result = state.getTrackableResult(tr);
                String name = result.getTrackable().getName();

                // Don't detect this if it effectively belongs to an oriented node
                if(!triggeredNames.contains(name)) {
                    // A name with no entry yields null, which fails the instanceof test and is
                    // ignored.
                    Action node = namedTrackables.get(name);

                    // If this is a trackable set, start update all of the behaviors at this level
                    if (node instanceof BehaviorGroup) {
                        for(Action e : ((BehaviorGroup) node).getBehaviors()) {
                            e.track(arHost, result, true);
                            if(!newActiveTrackables.contains(e))
                                newActiveTrackables.add(e);
                        }
                    }
                }
            }
        }

        // We're done examining the result, so allow any persistent trackables to continue
        synchronized (persistentTrackables) {
            // Persistent items not seen this frame keep being tracked with a null result while
            // isAnyTracked holds. Otherwise they are removed through the iterator, which avoids a
            // ConcurrentModificationException.
            for(Iterator<Action> it = persistentTrackables.iterator(); it.hasNext();) {
                Action e = it.next();
                if(!newActiveTrackables.contains(e)) {
                    if(e.isAnyTracked())
                        e.track(arHost, null, false);
                    else
                        it.remove(); // No longer tracked, so prune it
                }
            }
        }

        // Reset anything that just stopped being active, then move on
        synchronized (activeTrackables) {
            // What remains after removing the new set is exactly what stopped being active, and
            // only those items are reset before the list is replaced.
            activeTrackables.removeAll(newActiveTrackables);
            for (Action e : activeTrackables)
                e.reset();
            activeTrackables = newActiveTrackables;
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // Notifies vuforiaRenderer that we're done drawing the current frame
        vuforiaRenderer.end();
    }

    /**
     * Fetches the live list of active trackables. The list is replaced on every
     * rendered frame.
     * @return the active trackables list
     */
    public List<Action> getActiveTrackables() {
        return activeTrackables;
    }

    /**
     * Sets the listener told when a recording ends.
     */
    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * Requests that a screenshot of the currently rendered camera frame be made and
     * sent to the given callback.
     * @param callback The receiver of the callback.
     */
    public void requestScreenshot(ScreenshotCallback callback) {
        screenshotCallback = callback;
        // Only one callback is held at a time. A second request before the next drawn frame
        // replaces the first and still yields a single capture.
        captureRequested = true;
    }

    /**
     * Starts recording the view into the given path and enables its rendering.
     * Note: Unlike other drawing operations, this method runs in the caller's thread.
     */
    public void startRecording(String path) {
        // recording is set only when start returns normally. A thrown exception is printed
        // and recording keeps its previous value.
        if(recorder == null) return;
        synchronized (recorder) {
            try {
                recorder.start(path);
                recording = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands a pinch to the active ArTouchables of the current scene.
     * @param factor The distance between the two fingers over their distance when the pinch began
     * @return true if a touchable took it, false otherwise
     */
    public boolean dispatchScale(float factor) {
        boolean ret = false;

        // Evaluate the scaling gestures for active AR touchables (1 scaling gesture)
        synchronized (activeTrackables) {
            // The first touchable whose onScale returns true ends the search.
            for(Action e : activeTrackables) {
                if(e instanceof ArTouchable) {
                    ArTouchable touchable = (ArTouchable) e;
                    if(touchable.onScale(factor)) {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Hands a drag to the active ArTouchables of the current scene.
     * @param x The X distance the finger moved since the last drag step, in pixels
     * @param y The Y distance the finger moved since the last drag step, in pixels
     * @return true if a touchable took it, false otherwise
     */
    public boolean dispatchDrag(float x, float y) {
        synchronized (activeTrackables) {
            if(activeTrackables.size() <= 0) return false;

            // Rotate the input coordinates by the screen rotation, mirroring X for a reflected view
            double rads = reflected ? -heading : heading;
            if (reflected) x = -x;
            float newX = (float) (x * Math.cos(rads) - y * Math.sin(rads));
            float newY = (float) (x * Math.sin(rads) + y * Math.cos(rads));

            // Evaluate the dragging gestures for active AR touchables (X/Y drag gesture)
            for (Action e : activeTrackables)
                if (e instanceof ArTouchable) {
                    ArTouchable touchable = (ArTouchable) e;
                    if (touchable.onDrag(newX, newY))
                        return true;
                }
        }

        return false;
    }

    /**
     * Fetches a live reference to the trackable group that is persistent.
     * @return a live reference to the trackable group
     */
    public List<Action> getPersistentTrackables() {
        return persistentTrackables;
    }

    /**
     * Stops the current recording.
     */
    public void stopRecording() {
        // recording is cleared even without a recorder, so onDrawFrame falls back to
        // rendering straight to the screen.
        recording = false;
        if(recorder == null) return;
        synchronized (recorder) {
            if(recorder.isActive()) recorder.stop();
        }
    }

    /**
     * Clears the list of active and persistent trackables.
     */
    public void clearTrackables() {
        // Items are dropped without reset being called.
        synchronized (activeTrackables) { activeTrackables.clear(); }
        synchronized (persistentTrackables) { persistentTrackables.clear(); }
    }

    // -------------- GLSurfaceView.Renderer implementation -----------

    /**
     * Called to draw the current frame.
     * This method is part of the Renderer interface.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // While disabled, nothing is rendered and pending screenshot requests wait.
        if (!enabled) return;

        if(recording && recorder != null) {
            // Render the frame into the frame buffer, then draw its texture
            renderHelper.bind();
            renderFrame();
            renderHelper.unbind();

            // renderFrame may leave clockwise front faces for a mirrored camera, and culling stays
            // enabled. Without this reset the texture quad could be culled.
            GLES20.glFrontFace(GLES20.GL_CCW);   //Back camera
            renderer.draw(renderHelper.getTexture());

            // Draw the frame again for the recorder when it accepts one
            synchronized (recorder) {
                if(recorder.beginFrame()) {
                    // The recorder's frame is cleared to opaque black before the cropped copy
                    // is drawn.
                    GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
                    GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);

                    // Crop/Scale
                    GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
                    renderer.draw(renderHelper.getTexture());

                    recorder.endFrame();
                }
            }
        } else {
            renderFrame();
        }

        // Takes a screenshot of the current frame for event consumers, once per request
        if(captureRequested) {
            captureRequested = false;
            // The capture runs after this frame is rendered, so it reads the frame just drawn.
            captureFrame(0, 0, screenWidth, screenHeight, gl);
        }
    }

    // -------------- SensorEventListener implementation -----------

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            heading = (float) -Math.atan2(event.values[0], event.values[1]); // Screen rotation angle in radians

            if (Float.isNaN(heading)) // Guard against a NaN angle
                heading = 0;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // -------------- GLSurfaceView.Renderer implementation -----------

    /**
     * Called when the surface changed size.
     * This method is part of the Renderer interface.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        Log.d("ImageTargetRenderer", "GLRenderer.onSurfaceChanged");
        // Call Vuforia function to handle render surface size changes:
        arHost.onSurfaceChanged(width, height);

        // Resize the frame buffer to the surface
        renderHelper.setSize(new FrameSize(width,height));

        // Fit the viewport to the recorder's frame height, centered
        viewport = new Rect();
        viewport.left = 0;
        viewport.top = 0;
        // The height matches the recorder's frame and the width follows the surface aspect, centered
        // horizontally. For a 1280x720 frame and a 1080x1920 surface, the width is 405 and the
        // left edge is 437. The frame size must be known and the height nonzero when this runs.
        viewport.bottom = recorder.getFrameHeight();
        viewport.right = (int)(recorder.getFrameHeight() * ((float)width / (float)height));
        viewport.offsetTo((recorder.getFrameWidth() - viewport.right)/2, (recorder.getFrameHeight() - viewport.bottom)/2);
    }

    /**
     * Called when the surface is created.
     * This method is part of the Renderer interface.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("ImageTargetRenderer", "GLRenderer.onSurfaceCreated");
        // Call other function to init OpenGL things
        initRendering();

        arHost.onSurfaceCreated();

        // Ensure that we don't have a leftover renderer
        if (renderer != null) {
            // A recreated surface gets a fresh TextureQuad on the GL thread. renderer stays null
            // until the first surface exists.
            renderer.release();
            renderer = null;
        }
        renderer = new TextureQuad();
    }
}

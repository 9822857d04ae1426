/*
 * Base class for AR session tests. track writes a package with three textures and starts
 * ArTestActivity on it. It then gives the activity the parsed scene nodes and takes the renderer
 * through surface creation and a 1080 by 1920 surface. Subclasses call frame, tap and scene to
 * drive and inspect the session. The vuforia.target property is set only after setup, and tearDown
 * clears it along with the recorded GL calls and the activity, so no state carries over between
 * tests.
 */
package com.torvovex.arlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.torvovex.arlibrary.scene.BehaviorGroup;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.tracking.TrackingRenderer;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * Runs an AR session on a test package under the Vuforia stand-in, which tracks the target named
 * by the vuforia.target setting; frames are drawn by calling the renderer as the GL thread does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = GlCallRecorder.class)
public abstract class ArSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected ActivityController<ArTestActivity> controller;
    protected ArTestActivity activity;
    protected TrackingRenderer renderer;
    protected Map<String, Action> nodes;
    protected ArPackage pkg;

    /**
     * setup takes the activity through create, start and resume, and idling the main looper then
     * runs anything it posted. The license extra is added only when it is not null.
     */
    protected ArTestActivity start(ArPackage pkg, String license, int scanType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArTestActivity.class)
                .putExtra("dataset", pkg.datasetPath()).putExtra("scanType", scanType);
        if (license != null)
            intent.putExtra("license", license);
        controller = Robolectric.buildActivity(ArTestActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        return activity;
    }

    /** Starts the session on a package with its scenes, the GL surface made and "cover" tracked. */
    protected void track(String scanList) throws Exception {
        pkg = new ArPackage(tmp.newFolder(), scanList, "cover");
        // Writes pic_00000.png through pic_00002.png.
        for (int i = 0; i < 3; i++)
            pkg.texture("pic_0000" + i + ".png");
        start(pkg, null, 0);
        // These are the nodes under the "single" key, and "cover" must be among them for scene to
        // work.
        nodes = (Map<String, Action>) pkg.parse().get("single");
        activity.setNodeMap(nodes);
        renderer = activity.renderer();
        // Surface creation comes before the size change, the order the GL thread follows, and both
        // come before any frame is drawn.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        System.setProperty("vuforia.target", "cover");
    }

    protected void frame() {
        // Draws one frame on the test thread, then runs the main-thread work that the frame
        // posted.
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Action scene(int index) {
        return ((BehaviorGroup) nodes.get("cover")).getBehaviors().get(index);
    }

    protected void tap() {
        // A down and an up at the same point and time form one tap at (100, 100).
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @After
    public void tearDown() {
        // controller is null when start never ran.
        if (controller != null)
            controller.pause().stop().destroy();
        System.clearProperty("vuforia.target");
        GlCallRecorder.clear();
    }
}

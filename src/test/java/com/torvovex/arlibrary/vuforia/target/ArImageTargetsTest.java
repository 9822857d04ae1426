/*
 * Drives the AR activity end to end under Robolectric. It covers initialisation and licence
 * refusal, dataset switching, paired targets, cloud recognition and front-camera mirroring. It
 * also covers touch handling, links, recording and screenshots. Most tests go through the
 * harness's track(), frame() and tap(). A few build the activity and renderer themselves so they
 * control what is set before the first frame. The vuforia.target property names the targets
 * treated as seen, with a comma joining a pair.
 */
package com.torvovex.arlibrary.vuforia.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.torvovex.arlibrary.ArPackage;
import com.torvovex.arlibrary.ArSessionTest;
import com.torvovex.arlibrary.ArTestActivity;
import com.torvovex.arlibrary.GlCallRecorder;
import com.torvovex.arlibrary.animation.Motion;
import com.torvovex.arlibrary.animation.Spinner;
import com.torvovex.arlibrary.scene.BehaviorGroup;
import com.torvovex.arlibrary.scene.CompositeHandler;
import com.torvovex.arlibrary.scene.TargetSequence;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.render.ArGlView;
import com.torvovex.arlibrary.vuforia.tracking.TrackingRenderer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class ArImageTargetsTest extends ArSessionTest {
    /**
     * Looping two-frame texture scene on image cover, used wherever the scene's own details do not
     * matter.
     */
    private static final String TEXTURE_SCENE = "{\"scanimagelist\":[{\"imagename\":\"cover\",\"actionlist\":["
            + "{\"actionname\":\"playtexture\",\"loop\":true,\"texturelist\":{\"count\":2,\"prefix\":\"pic\",\"suffix\":\"png\"}}]}]}";

    /**
     * Looks only at the direct children of the content root and returns null when no ArGlView was
     * added, which is how a refused start shows.
     */
    private static ArGlView glView(ArTestActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ArGlView)
                return (ArGlView) content.getChildAt(i);
        return null;
    }

    @Test
    public void trackedTargetDrawsItsSceneAndLosingItResetsIt() throws Exception {
        track(TEXTURE_SCENE);
        assertTrue(activity.initDone);
        assertNull(activity.initResult);
        assertNotNull(glView(activity));

        frame();
        frame();
        // Two frames of a tracked target make its scene active and draw it once per frame.
        assertTrue(renderer.getActiveTrackables().contains(scene(0)));
        assertEquals(2, GlCallRecorder.draws);
        // the two frames of the sequence are drawn in turn
        assertNotEquals(GlCallRecorder.boundTextures.get(1), GlCallRecorder.boundTextures.get(3));
        assertTrue(scene(0).isAnyTracked());

        // Clearing the property loses the target: the active list empties and the scene is no
        // longer tracked.
        System.clearProperty("vuforia.target");
        frame();
        assertTrue(renderer.getActiveTrackables().isEmpty());
        assertFalse(scene(0).isAnyTracked());
    }

    @Test
    public void licenceKeyIsRefusedAndNoArViewIsShown() throws Exception {
        // With the key SOME_KEY, initialisation still finishes, but with an exception and without
        // adding a GL view.
        start(new ArPackage(tmp.newFolder(), TEXTURE_SCENE, "cover"), "SOME_KEY", 0);
        assertTrue(activity.initDone);
        assertNotNull(activity.initResult);
        assertNull(glView(activity));
    }

    @Test
    public void switchingToADatasetTracksItsTargets() throws Exception {
        ArPackage pkg = new ArPackage(tmp.newFolder(), TEXTURE_SCENE, "cover");
        pkg.texture("pic_00000.png");
        // Builds the activity directly so that switchDataSet loads the dataset. onSurfaceCreated
        // gets nulls because every GLES20 call goes to the shadow.
        controller = Robolectric.buildActivity(ArTestActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        renderer = activity.renderer();
        renderer.onSurfaceCreated(null, null);
        nodes = (Map<String, Action>) pkg.parse().get("single");
        activity.setNodeMap(nodes);
        System.setProperty("vuforia.target", "cover");

        // switchDataSet must succeed for the package's dataset path, after which the next frame
        // activates cover's scene.
        assertTrue(activity.switchDataSet(pkg.datasetPath()));
        frame();
        assertTrue(renderer.getActiveTrackables().contains(scene(0)));
    }

    @Test
    public void frontCameraViewIsMirrored() throws Exception {
        track(TEXTURE_SCENE);
        frame();
        activity.switchCamera(2);
        frame();
        // One front-face mode is set per frame: counter-clockwise before switchCamera(2) and
        // clockwise after, since a mirrored image reverses triangle winding.
        assertEquals(Arrays.asList(GLES20.GL_CCW, GLES20.GL_CW), GlCallRecorder.frontFaces);
    }

    @Test
    public void sceneThatStopsOnTouchIsStoppedByTheNextTap() throws Exception {
        track("{\"scanimagelist\":[{\"imagename\":\"cover\",\"actionlist\":[{\"actionname\":\"playtexture\",\"beginevent\":\"touchscreen\","
                + "\"stopevent\":\"touchscreen\",\"loop\":true,\"touch_areawidth\":100000,\"touch_areaheight\":100000,"
                + "\"texturelist\":{\"count\":2,\"prefix\":\"pic\",\"suffix\":\"png\"}}]}]}");
        frame();
        // The first tap begins the scene and makes it persistent; the second stops it and empties
        // the persistent list.
        tap();
        assertTrue(scene(0).isAnyTracked());
        assertTrue(renderer.getPersistentTrackables().contains(scene(0)));
        tap();
        assertFalse(scene(0).isAnyTracked());
        assertTrue(renderer.getPersistentTrackables().isEmpty());
    }

    @Test
    public void targetsSeenTogetherPlayTheirPairsSceneInsteadOfTheirOwn() throws Exception {
        String sunny = "{\"actionname\":\"playSunny\"}";
        // Two entries share one package: left alone and the pair left,right, each with its own
        // playSunny scene.
        ArPackage pkg = new ArPackage(tmp.newFolder(), "{\"scanimagelist\":[{\"imagename\":\"left\",\"actionlist\":[" + sunny + "]},"
                + "{\"imagename\":\"left,right\",\"actionlist\":[" + sunny + "]}]}", "left", "right");
        start(pkg, null, 0);
        Map<String, Object> parsed = pkg.parse();
        activity.setNodeMap((Map<String, Action>) parsed.get("single"));
        // Paired targets are registered separately from the single scenes, using the "multiple"
        // list from the same parse.
        activity.setTargets((ArrayList<TargetOrientation>) parsed.get("multiple"));
        renderer = activity.renderer();
        renderer.onSurfaceCreated(null, null);
        // With both names seen, only the pair's scene may be active; left's own scene must not
        // appear.
        System.setProperty("vuforia.target", "left,right");
        frame();
        Action pairScene = ((BehaviorGroup) ((List<TargetOrientation>) parsed.get("multiple")).get(0).node).getBehaviors().get(0);
        assertEquals(Collections.singletonList(pairScene), renderer.getActiveTrackables());
    }

    @Test
    public void cloudRecognitionReportsTheRecognisedTarget() throws Exception {
        start(new ArPackage(tmp.newFolder(), TEXTURE_SCENE, "cover"), null, 2);
        renderer = activity.renderer();
        renderer.onSurfaceCreated(null, null);
        System.setProperty("vuforia.target", "cover");
        frame();
        frame();
        // After two frames, "cover" is the first name passed to onTargetDetected.
        assertEquals("cover", activity.detected.get(0));
    }

    @Test
    public void tapsReachTheSequenceChildThenTheTumbler() throws Exception {
        track("{\"scanimagelist\":[{\"imagename\":\"cover\",\"actionlist\":["
                + "{\"actionname\":\"playactions\",\"actionsequence\":[{\"actionname\":\"playtexture\",\"beginevent\":\"touchscreen\","
                + "\"loop\":true,\"touch_areawidth\":100000,\"touch_areaheight\":100000,\"texturelist\":{\"count\":2,\"prefix\":\"pic\",\"suffix\":\"png\"}}]},"
                + "{\"actionname\":\"playbudaoweng\",\"actions\":[{\"actionname\":\"play3Dmodels\",\"modellist\":[],"
                + "\"animationlist\":[{\"type\":\"budaoweng_animation\"}]},{\"actionname\":\"playmusics\",\"musiclist\":{\"count\":1,\"prefix\":\"song\",\"suffix\":\"mp3\"}}]}]}]}");
        frame();
        // The sequence's only child waits for a touch, so no draw happens before the first tap.
        assertEquals(0, GlCallRecorder.draws);
        TargetSequence sequence = (TargetSequence) scene(0);

        // The first tap reaches the sequence child, which then draws on the next frame.
        tap();
        assertTrue(sequence.isAnyTracked());
        frame();
        assertEquals(1, GlCallRecorder.draws);

        // The second tap passes the started sequence and reaches the tumbler, whose first effect
        // is a Spinner with limit 5 that is now active.
        tap();
        Motion spinner = ((CompositeHandler) scene(1)).primary.effects.get(0);
        assertEquals(5.0f, ((Spinner) spinner).limit, 0.0f);
        assertTrue(spinner.isActive());
    }

    @Test
    public void urlLinkOpensItsPageOnTouch() throws Exception {
        track("{\"scanimagelist\":[{\"imagename\":\"cover\",\"actionlist\":[{\"actionname\":\"playtexturesbrowser\","
                + "\"url\":\"http://example.org/p?id=1\",\"loop\":true,\"touch_areawidth\":100000,\"touch_areaheight\":100000,"
                + "\"texturelist\":{\"count\":2,\"prefix\":\"pic\",\"suffix\":\"png\"}}]}]}");
        frame();
        tap();
        // Tapping the link starts an ACTION_VIEW intent carrying the page's URL unchanged, query
        // included.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.org/p?id=1", opened.getDataString());
    }

    @Test
    public void urlLinkWithoutAPageLeavesTheTouchAlone() throws Exception {
        // With activity checks on, starting an intent that nothing handles throws. Here no intent
        // may be started at all, because the link has no URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        track("{\"scanimagelist\":[{\"imagename\":\"cover\",\"actionlist\":[{\"actionname\":\"playtexturesbrowser\","
                + "\"loop\":true,\"touch_areawidth\":100000,\"touch_areaheight\":100000,"
                + "\"texturelist\":{\"count\":2,\"prefix\":\"pic\",\"suffix\":\"png\"}}]}]}");
        frame();
        tap();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recordingWritesEachFrameAndReportsTheStop() throws Exception {
        track(TEXTURE_SCENE);
        File video = new File(tmp.getRoot(), "ar.mp4");
        activity.startRecording(video.getPath());
        frame();
        frame();
        BlockingQueue<Boolean> saved = new ArrayBlockingQueue<>(1);
        activity.stopRecording(saved::add);
        // The stop callback arrives through the main looper, so it is idled before the result is
        // polled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, saved.poll());
        // Two frames at 1280 by 720 with 4 bytes per pixel give 2 × 1280 × 720 × 4 = 7,372,800
        // bytes written.
        assertEquals(2L * 1280 * 720 * 4, video.length());
    }

    @Test
    public void screenshotComesBackUprightWithRedAndBlueInPlace() throws Exception {
        track(TEXTURE_SCENE);
        BlockingQueue<Bitmap> shots = new ArrayBlockingQueue<>(1);
        activity.requestScreenshot(shots::add);
        // GL hands back RGBA bytes, bottom row first: the bottom row is red, the rest clear
        int[] drawnBeforeRead = {-1};
        // A proxy GL10 returns null for every call, and on glReadPixels fills only the first row
        // it is handed. args[2] is the width and args[6] the pixel buffer.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                drawnBeforeRead[0] = GlCallRecorder.draws;
                IntBuffer pixels = (IntBuffer) args[6];
                for (int x = 0; x < (int) args[2]; x++)
                    pixels.put(x, 0xff0000ff);
            }
            return null;
        });
        // One call draws the frame and then reads its pixels, which hands the result to the
        // screenshot callback.
        renderer.onDrawFrame(gl);
        Bitmap shot = shots.poll(10, TimeUnit.SECONDS);
        // The red row comes back at the bottom of the bitmap and the top pixel is 0, so rows were
        // flipped and the color bytes reordered.
        assertEquals(Color.RED, shot.getPixel(0, shot.getHeight() - 1));
        assertEquals(0, shot.getPixel(0, 0));
        // the frame is read once it is drawn
        assertEquals(1, drawnBeforeRead[0]);
    }
}

/*
 * Drives UnityPlayerActivity under Robolectric the way the scene calls into it, and checks the
 * replies recorded in UnityPlayer.sentMessages, a static list of "target|method|argument" strings.
 * Before each test, setUp clears that list and builds a fully set-up activity through a
 * controller, and tearDown destroys it. The tests cover the loading overlay and photo picks, the
 * screen switches and exit, a pending call carried by a new intent, and Counter events posted on
 * EventBus turning into a home reload.
 */
package com.torvovex.candyworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.torvovex.candyworld.activity.ChatActivity;
import com.torvovex.candyworld.activity.MapActivity;
import com.torvovex.candyworld.activity.MessageActivity;
import com.torvovex.candyworld.activity.NearActivity;
import com.torvovex.candyworld.activity.PreviewActivity;
import com.torvovex.candyworld.activity.TaskListActivity;
import com.torvovex.candyworld.activity.TaskPreviewActivity;
import com.torvovex.candyworld.event.Counter;
import com.torvovex.candyworld.manager.SocketManager;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** The Unity host, called as the Unity scene calls it. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        // sentMessages is static and outlives each test, so without this clear the exact-list
        // assertions would also see messages from earlier tests.
        UnityPlayer.sentMessages.clear();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void overlayStaysUntilLaunchAndPickedPhotosGoToTheirLayers() {
        // The overlay is taken as the player view's first child; it stays visible until
        // launchUnity runs and is then gone rather than invisible.
        View overlay = ((UnityPlayer) activity.mUnityPlayer).getChildAt(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.launchUnity();
        assertEquals(View.GONE, overlay.getVisibility());

        // Both picks hand back this 8x8 bitmap in the "data" extra of an OK result, as a picker
        // returning a thumbnail would.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        activity.selectPhoto();
        // selectPhoto starts an ACTION_PICK for a result; the shadow records it so the test can
        // answer it with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        activity.selectTaskPhoto();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // Both picks are written to the same image.jpg in the cache dir, so the two messages carry
        // one path and differ only in the layer they target, add versus do-task.
        String path = new File(com.torvovex.torvovex.app.CacheUtils.cacheDir, "image.jpg").getAbsolutePath();
        assertEquals(Arrays.asList("UI Add Layer|DidImagePicked|" + path, "UI DoTask Layer|DidImagePicked|" + path),
                UnityPlayer.sentMessages);
        // A non-empty file shows the bitmap was really written out and not only its path sent.
        assertTrue(new File(path).length() > 0);
    }

    private Intent next() {
        // Pops the next intent the shadow recorded, so the switches below must be checked in the
        // order they were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void switchesOpenTheirScreensAndExitCloses() {
        activity.switchToMessageView();
        assertEquals(MessageActivity.class.getName(), next().getComponent().getClassName());
        activity.switchToTaskView();
        assertEquals(TaskListActivity.class.getName(), next().getComponent().getClassName());
        activity.switchToMapView();
        assertEquals(MapActivity.class.getName(), next().getComponent().getClassName());
        activity.switchToChatView("32", "豆豆");
        Intent chat = next();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("32", chat.getStringExtra("petId"));
        assertEquals("豆豆", chat.getStringExtra("nickname"));
        activity.switchToInfoView("31");
        Intent near = next();
        assertEquals(NearActivity.class.getName(), near.getComponent().getClassName());
        assertEquals("31", near.getStringExtra("petId"));
        activity.switchToPreviewView("/sdcard/a.mp4", false);
        Intent preview = next();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The default passed here is true, so reading false proves the activity put the flag in as
        // false.
        assertFalse(preview.getBooleanExtra("isPhoto", true));
        activity.switchToTaskPreviewView("/sdcard/a.jpg", "51", true);
        Intent taskPreview = next();
        assertEquals(TaskPreviewActivity.class.getName(), taskPreview.getComponent().getClassName());
        assertEquals("51", taskPreview.getStringExtra("taskId"));
        assertEquals("/sdcard/a.jpg", taskPreview.getStringExtra("path"));

        // Exit finishes the host activity itself instead of starting another screen.
        activity.exitUnity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pendingCallIsSentOnceOnResumeAndPushesReload() {
        // The intent carries a target, function and argument triple that the activity holds until
        // it resumes.
        controller.newIntent(new Intent().putExtra("target", "LayerManager").putExtra("function", "ShowLayer")
                .putExtra("argument", "{'animation':false,'layerId':2, 'data':''}"));
        // Two pause and resume cycles: the call must go out on the first resume only, so a resend
        // would show up as a second entry in the list.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(Collections.singletonList("LayerManager|ShowLayer|{'animation':false,'layerId':2, 'data':''}"),
                UnityPlayer.sentMessages);

        // The push service that posts those counts runs from the start.
        assertEquals(SocketManager.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Cleared so that only messages caused by the counts below remain.
        UnityPlayer.sentMessages.clear();
        // Counts of kind 2 and then kind 4 must yield exactly one home reload with argument 1, so
        // a reload for each count would fail the single-entry assertion.
        EventBus.getDefault().post(new Counter(2));
        EventBus.getDefault().post(new Counter(4));
        assertEquals(Collections.singletonList("UI Home Layer|Reload|1"), UnityPlayer.sentMessages);
    }
}

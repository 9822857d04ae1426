/*
 * Robolectric tests with native graphics cover PreviewActivity, TaskPreviewActivity and
 * ImageActivity. A photo preview passes its path to ShareActivity and saves with a toast. A video
 * preview hides sharing and copies the file into DCIM/Video/Torvovex. A task preview submit fails
 * for an unknown task and keeps the screen, but succeeds for task 51, then opens a Unity layer and
 * finishes. ImageActivity loads an image from the server and saves it.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.await;
import static server.TestServer.call;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.UnityPlayerActivity;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.FinishTaskPage;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.torvovex.activity.ShareActivity;
import com.torvovex.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.TestServer;

/** Capture previews (share, save), the task capture's submit, and the full-size image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewImageTest {

    @Test
    public void photoPreviewSharesAndSavesAndVideoPreviewSavesACopy() throws Exception {
        String photo = CandyWorldTests.photo();
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("path", photo)).setup().get();
        activity.findViewById(R.id.activity_cw_preview_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(photo, share.getStringExtra("imagePath"));
        activity.findViewById(R.id.activity_cw_preview_save).performClick();
        assertEquals("保存到相册", ShadowToast.getTextOfLatestToast());

        // A 3000-byte zero-filled .mp4 stands in for a recorded video, so the saved copy can be
        // compared byte for byte.
        File video = File.createTempFile("capture", ".mp4");
        Files.write(video.toPath(), new byte[3000]);
        activity = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("path", video.getPath()).putExtra("isPhoto", false)).setup().get();
        // With isPhoto set to false, the share button is hidden and save copies the file.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_cw_preview_share).getVisibility());
        activity.findViewById(R.id.activity_cw_preview_save).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Video/Torvovex").listFiles();
        // Exactly one file is expected in the target folder, and its bytes must equal the source
        // file's bytes.
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void taskPreviewUploadsThePhotoWithItsMessageAndShowsTheTaskLayer() throws Exception {
        Pet me = CandyWorldTests.loginWithPet("拍照糖");
        String photo = CandyWorldTests.photo();
        TaskPreviewActivity activity = Robolectric.buildActivity(TaskPreviewActivity.class,
                new Intent().putExtra("path", photo).putExtra("taskId", "no-such-task")).setup().get();
        View tip = activity.findViewById(R.id.activity_cw_taskpreview_tip);
        // The right navigation button submits, and the tip layer shows while the upload runs.
        activity.findViewById(R.id.navigation_right_image_button).performClick();
        assertEquals(View.VISIBLE, tip.getVisibility());
        // Back during the upload does not finish the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // For an unknown task id the upload fails, the tip hides again and a failure toast shows.
        await(() -> tip.getVisibility() == View.GONE);
        assertEquals("提交失败", ShadowToast.getTextOfLatestToast());

        activity = Robolectric.buildActivity(TaskPreviewActivity.class,
                new Intent().putExtra("path", photo).putExtra("taskId", "51")).setup().get();
        ((EditText) activity.findViewById(R.id.activity_cw_taskpreview_input)).setText("今天的天空");
        activity.findViewById(R.id.navigation_right_image_button).performClick();
        // This effectively final copy lets the lambda read the second screen after activity was
        // reassigned.
        TaskPreviewActivity sent = activity;
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(sent).getNextStartedActivity()) != null);
        assertEquals(UnityPlayerActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("LayerManager", next[0].getStringExtra("target"));
        assertEquals("ShowLayer", next[0].getStringExtra("function"));
        assertTrue(activity.isFinishing());
        // Results for task 51 in time order must start with the pet's own upload and its message.
        FinishTaskPage page = call(FinishTaskPage.class, h -> CandyWorldApi.getTaskResultList("51", "", "time", h));
        assertEquals(me.getPetId(), page.getFinishTask(0).getPetId());
        assertEquals("今天的天空", page.getFinishTask(0).getContent());
    }

    @Test
    public void imageShowsAndSavesToTheGallery() throws Exception {
        String url = TestServer.start() + "/img/pet1.png";
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("url", url)).setup().get();
        View save = activity.findViewById(R.id.activity_cw_image_save);
        // Save is clicked only once it has become visible after the image load.
        await(() -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
    }
}

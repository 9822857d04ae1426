/*
 * Checks that AudioPlayer.captureFrame returns the frame at the player's current position in a
 * one-hour video. The framework player is given a duration for the URL, and the frame retriever a
 * 7x5 bitmap at 2,400,000,000 microseconds. prepare runs with a trivial AsyncTask, and the test
 * waits for that task to leave PENDING and drains the main looper. It then sets the position
 * through the static player field.
 */
package com.torvovex.torvovex.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.await;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/** The article video's player, with the framework's player and frame retriever stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @After
    public void tearDown() {
        // Releasing the static player after each test keeps its state out of the next one.
        AudioPlayer.release();
    }

    @Test
    public void frameIsTakenAtThePlaybackTimeOfALongVideo() throws Exception {
        String path = "http://video.example/long.mp4";
        // MediaInfo(3600000, 0) gives a duration of 3,600,000 ms, one hour, and a preparation
        // delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Bitmap frame = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        // 40 minutes in, in microseconds
        ShadowMediaMetadataRetriever.addFrame(path, new HashMap<String, String>(), 2400000000L, frame);
        AsyncTask<Integer, Bitmap, Boolean> task = new AsyncTask<Integer, Bitmap, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... params) {
                return true;
            }
        };
        AudioPlayer.prepare(path, task);
        await(() -> task.getStatus() != AsyncTask.Status.PENDING);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getStaticField(AudioPlayer.class, "player");
        // 2,400,000 ms is 2,400,000,000 µs, the time the frame was registered at, so a 7x5 result
        // shows the frame came from that position.
        shadowOf(player).setCurrentPosition(2400000);
        Bitmap captured = AudioPlayer.captureFrame();
        assertEquals(7, captured.getWidth());
        assertEquals(5, captured.getHeight());
    }
}

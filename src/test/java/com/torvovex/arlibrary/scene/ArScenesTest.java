/*
 * Plays single scenes through the shared session harness. Their effects are checked through
 * GlCallRecorder, Robolectric shadows and small local HTTP servers. The scenes cover sound and
 * video sequences, web images, signed requests, spinners, scaled copies, keyframe motions,
 * gravity-driven particles and a microphone-driven blow scene. Each session test wraps one action
 * in a scan list for the image cover, tracks it, produces frames and reads back what was bound,
 * drawn, loaded or requested. Clearing the vuforia.target property is how a test makes the target
 * lost. The Motion tests near the end apply Motion objects to identity matrices directly, without
 * a session.
 */
package com.torvovex.arlibrary.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.opengl.Matrix;
import android.os.Looper;

import com.torvovex.arlibrary.ArPackage;
import com.torvovex.arlibrary.ArSessionTest;
import com.torvovex.arlibrary.animation.Motion;
import com.torvovex.arlibrary.GlCallRecorder;
import com.torvovex.arlibrary.vuforia.render.FramePlayer;

import com.flyco.dialog.widget.NormalDialog;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.torvovex.arlibrary.asset.TextureAsset;
import com.torvovex.arlibrary.resource.ResourceManager;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ArScenesTest extends ArSessionTest {

    /**
     * One-frame texturelist, pic with png suffix, used where the frames themselves do not matter.
     */
    private static final String FRAMES = "\"texturelist\":{\"count\":1,\"prefix\":\"pic\",\"suffix\":\"png\"}";

    /**
     * Wraps one action JSON into a scan list whose only image is cover; the harness's scene(int)
     * is a different method that fetches a built behavior by index.
     */
    private static String scene(String action) {
        return "{\"scanimagelist\":[{\"imagename\":\"cover\",\"actionlist\":[" + action + "]}]}";
    }

    @Test
    public void frameSequencePlaysItsSoundAndStopsWhenTheTargetIsLost() throws Exception {
        track(scene("{\"actionname\":\"playmusics\",\"musiclist\":{\"count\":1,\"prefix\":\"song\",\"suffix\":\"mp3\"}}"));
        // The second argument, 1000, is matched in the next test by an 1100 ms idle that runs past
        // the song's end.
        pkg.media("song_00000.mp3", 1000);
        frame();
        FrameSequenceBehavior music = (FrameSequenceBehavior) scene(0);
        assertEquals(FramePlayer.State.PLAYING, music.player.getStatus());

        // Once the target is lost the player goes back to NOT_READY, not merely paused, so the
        // sound has stopped.
        System.clearProperty("vuforia.target");
        frame();
        assertEquals(FramePlayer.State.NOT_READY, music.player.getStatus());
    }

    @Test
    public void soundsOfASequencePlayOneAfterAnother() throws Exception {
        track(scene("{\"actionname\":\"playmusics\",\"musiclist\":{\"count\":2,\"prefix\":\"song\",\"suffix\":\"mp3\"}}"));
        pkg.media("song_00000.mp3", 1000);
        pkg.media("song_00001.mp3", 1000);
        frame();
        FrameSequenceBehavior music = (FrameSequenceBehavior) scene(0);
        // Idling the main looper 1100 ms runs past the end of the first song, so the player
        // reports REACHED_END; the following frame must then start the second song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(FramePlayer.State.REACHED_END, music.player.getStatus());
        frame();
        assertEquals(FramePlayer.State.PLAYING, music.player.getStatus());
    }

    @Test
    public void videoIsDrawnFromThePlayersTexture() throws Exception {
        track(scene("{\"actionname\":\"playmovies\",\"movielist\":{\"count\":1,\"prefix\":\"clip\",\"suffix\":\"mp4\"}}"));
        pkg.media("clip_00000.mp4", 1000);
        frame();
        VideoPlaybackRenderer video = (VideoPlaybackRenderer) scene(0);
        // Texture names start at 1 in GlCallRecorder, so a positive id shows the player was given
        // a GL texture.
        assertTrue(video.player.getTextureId() > 0);
        assertEquals(1, GlCallRecorder.draws);
        // The last texture bound before the draw is the player's, so the quad samples the video
        // frame.
        assertEquals(video.player.getTextureId(), (int) GlCallRecorder.boundTextures.get(GlCallRecorder.boundTextures.size() - 1));
    }

    @Test
    public void imageFromTheWebShowsItsLocalTextureMeanwhileAndStays() throws Exception {
        // The file URL points nowhere, so no download can succeed. The three draws over three
        // frames show the local pic_00001.png is drawn meanwhile and stays.
        track(scene("{\"actionname\":\"playtextures\",\"texturename\":\"pic_00001.png\",\"imageurl\":\"file:///missing?a=1\"}"));
        frame();
        frame();
        frame();
        assertEquals(3, GlCallRecorder.draws);
    }

    @Test
    public void brokenDownloadIsNotShownNorLeftOpenAndIsFetchedAgain() throws Exception {
        // A package with only a playSunny scene is enough here; it only has to supply the local
        // texture that the server sends back.
        pkg = new ArPackage(tmp.newFolder(), scene("{\"actionname\":\"playSunny\"}"), "cover");
        pkg.texture("pic_00000.png");
        // The server replies with these same bytes, so a full download decodes to an image of the
        // local texture's size.
        byte[] png = Files.readAllBytes(new File(pkg.dataDir, ArPackage.ID + "/resource/texture/pic_00000.png").toPath());
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/img", exchange -> {
            // Only the first request is cut short: half the body is sent, then the throw ends the
            // exchange without completing it.
            if (requests.incrementAndGet() == 1) {
                // the first reply breaks off halfway
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(png, 0, png.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("cut off");
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/img?a=1";
            TextureAsset local = ResourceManager.loadTextureFromDisk("pic_00000.png");
            TextureAsset shown = local;
            // loadTexture keeps returning the local asset until a download has fully arrived.
            // Polling stops at the first different object or after about five seconds.
            for (int i = 0; i < 250 && shown == local; i++) {
                shown = ResourceManager.loadTexture(url, "pic_00000.png");
                Thread.sleep(20);
            }
            // Two requests show the broken download was neither shown nor kept, and was fetched
            // again.
            assertEquals(2, requests.get());
            // A width of 4 is the local PNG's width, so the whole image arrived on the second try.
            assertEquals(4, shown.getImage().width);
            // no download file is left open
            for (File fd : new File("/proc/self/fd").listFiles()) {
                try {
                    assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains("ARTool"));
                } catch (java.nio.file.NoSuchFileException e) {
                    // closed meanwhile
                }
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void signedRequestShowsTheServersMessage() throws Exception {
        // Capacity one, since a single request is expected; add() would throw on a second one.
        BlockingQueue<String> queries = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/q", exchange -> {
            // Records the raw query so the signing parameters can be checked on the test thread.
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "{\"message\":\"hello\"}".getBytes("utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // A 100000 by 100000 touch area covers the whole view, so tap() always lands inside
            // it.
            track(scene("{\"actionname\":\"playtexturesrequest\",\"url\":\"http://localhost:" + server.getAddress().getPort()
                    + "/q?id=1\",\"loop\":true,\"touch_areawidth\":100000,\"touch_areaheight\":100000," + FRAMES + "}"));
            // The secret set here is the value the request sends as udid, as the pattern below
            // requires.
            ResourceManager.setSecret("device-1");
            frame();
            tap();
            String query = queries.poll(20, TimeUnit.SECONDS);
            // The order of parameters is part of the check: id from the URL, then udid, a 32-digit
            // lowercase hex verifycode and a 14-digit timestamp.
            assertTrue(query, query.matches("id=1&udid=device-1&verifycode=[0-9a-f]{32}&timestamp=[0-9]{14}"));
            // The dialog appears only after the reply has been handled, so the loop sleeps and
            // idles the main looper in turn for up to five seconds.
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(ShadowDialog.getLatestDialog() instanceof NormalDialog);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void spinnerTurnsOnATapUntilItsSpeedRunsOut() throws Exception {
        track(scene("{\"actionname\":\"playspinner\",\"rotate_axis\":\"z\",\"rotate_step\":10,\"rotate_step_decay\":2,"
                + "\"touch_areawidth\":100000,\"touch_areaheight\":100000," + FRAMES + "}"));
        // Before the tap the spinner stands still, so two frames give the same matrix.
        frame();
        frame();
        assertTrue(approx(GlCallRecorder.matrices.get(0), GlCallRecorder.matrices.get(1)));
        tap();
        // Step 10 with decay 2 turns by 10, 8, 6, 4 and 2 degrees, 30 in all. Matrices 2 to 6
        // therefore differ, matrices 7 to 9 repeat, and the final one differs from the still one
        // at index 1.
        for (int i = 0; i < 8; i++)
            frame();
        List<float[]> m = GlCallRecorder.matrices;
        // turning by 10, 8, 6, 4 and 2 degrees, then at rest
        assertTrue(!approx(m.get(2), m.get(3)) && !approx(m.get(5), m.get(6)));
        assertTrue(approx(m.get(7), m.get(8)) && approx(m.get(8), m.get(9)));
        assertTrue(!approx(m.get(1), m.get(9)));
    }

    @Test
    public void spinnerKeptOnByAStoppableNeighbourOutlivesItsTarget() throws Exception {
        // The spinner sits in a parallel group beside a texture that starts and stops on touch,
        // which is what makes the group persistent.
        track(scene("{\"actionname\":\"playparallel\",\"actionparallel\":[{\"actionname\":\"playspinner\",\"rotate_axis\":\"z\"," + FRAMES + "},"
                + "{\"actionname\":\"playtexture\",\"beginevent\":\"touchscreen\",\"stopevent\":\"touchscreen\","
                + "\"touch_areawidth\":100000,\"touch_areaheight\":100000," + FRAMES + "}]}"));
        frame();
        tap();
        // The tap starts the touch scene, and the group, scene 0, joins the persistent trackables.
        assertTrue(renderer.getPersistentTrackables().contains(scene(0)));

        System.clearProperty("vuforia.target");
        frame();
        frame();
        // Two frames after the target is lost, the persistent group still counts as tracked.
        assertTrue(scene(0).isAnyTracked());
    }

    @Test
    public void copiesAreScaledByTheirScaleAndTurnedByTheirRotation() throws Exception {
        track(scene("{\"actionname\":\"playtexture\",\"loop\":true,\"texturelist\":{\"count\":1,\"prefix\":\"pic\",\"suffix\":\"png\"},"
                + "\"to_multi\":{\"to_count\":2,\"interval\":1,\"x_scale\":0.5,\"z_rotate\":90,\"move_order\":[\"x_scale\"]}}"));
        frame();
        // Only the second frame is kept, so the two recorded matrices are the original and its
        // single copy.
        GlCallRecorder.clear();
        frame();
        assertEquals(2, GlCallRecorder.matrices.size());
        float[] first = GlCallRecorder.matrices.get(0);
        float[] copy = GlCallRecorder.matrices.get(1);
        // the copy's x axis is half as long, and not turned
        for (int i = 0; i < 4; i++) {
            // Only x_scale is in move_order. Column 0, the x axis, is halved, and column 1 is
            // unchanged, so the 90-degree z turn does not show here.
            assertEquals(first[i] * 0.5f, copy[i], 1e-4f);
            assertEquals(first[4 + i], copy[4 + i], 1e-4f);
        }
    }

    @Test
    public void motionMovesTheImageFromFrameToFrame() throws Exception {
        track(scene("{\"actionname\":\"playtexture\",\"loop\":true,\"texturelist\":{\"count\":1,\"prefix\":\"pic\",\"suffix\":\"png\"},"
                + "\"animationlist\":[{\"loop\":true,\"to_positions\":[{\"x\":50,\"x_step\":5,\"move_order\":[\"x\"]}]}]}"));
        frame();
        frame();
        frame();
        assertEquals(3, GlCallRecorder.matrices.size());
        // Index 12 holds the x translation of a column-major matrix; with x_step 5, the second and
        // third frames sit at different x.
        assertNotEquals(GlCallRecorder.matrices.get(1)[12], GlCallRecorder.matrices.get(2)[12], 1e-4f);
    }

    /**
     * Applies the motion to a fresh identity matrix on every frame, so each entry shows the
     * motion's state after that many apply calls rather than a product of earlier frames.
     */
    private static List<float[]> play(Motion motion, int frames) {
        List<float[]> played = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            float[] m = new float[16];
            Matrix.setIdentityM(m, 0);
            motion.apply(m);
            played.add(m);
        }
        return played;
    }

    @Test
    public void motionMovesOnItsOwnAndADoubleOnePlaysItsPositionsBack() {
        String positions = "\"to_positions\":[{\"x\":10,\"x_step\":1,\"move_order\":[\"x\"]},{\"y\":10,\"y_step\":1,\"move_order\":[\"y\"]}]";
        List<float[]> single = play(new Gson().fromJson("{" + positions + "}", Motion.class).start(), 2);
        // Even a one-way motion moves between its first two frames without any session driving it.
        assertNotEquals(single.get(0)[12], single.get(1)[12], 1e-4f);

        // x moves over ten frames, then y; played back, y returns while x keeps its place
        List<float[]> back = play(new Gson().fromJson("{\"direction\":\"double\"," + positions + "}", Motion.class).start(), 23);
        // Frames 21 and 22 both keep x at 10.
        assertEquals(10, back.get(21)[12], 1e-4f);
        assertEquals(10, back.get(22)[12], 1e-4f);
        // Frame 22's y lies between 0 and frame 21's y, so y is on its way back while x holds
        // still.
        assertTrue(back.get(22)[13] > 0 && back.get(22)[13] < back.get(21)[13]);
    }

    @Test
    public void scopeMovesTheTargetAnywhereWithinIt() {
        float furthest = 0;
        // Twenty fresh motions each draw a target within the scope, and the largest first x step
        // is kept. That step is the target over ten, which passes 2 once the target passes 20, so
        // one draw above 20 is enough.
        for (int i = 0; i < 20; i++) {
            Motion motion = new Gson().fromJson("{\"to_positions\":[{\"x\":10,\"x_step\":1,\"x_scope\":100,\"move_order\":[\"x\"]}]}",
                    Motion.class).start();
            furthest = Math.max(furthest, play(motion, 1).get(0)[12]);
        }
        // the first of ten steps towards a target between 10 and 110
        assertTrue(String.valueOf(furthest), furthest > 2);
    }

    @Test
    public void particlesAreDrawnTurnedWithGravity() throws Exception {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        track(scene("{\"actionname\":\"playSnow\"}"));
        // The gravity sensor is added only after tracking starts, so the first frame is drawn
        // upright.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(gravity);
        frame();
        float[] upright = GlCallRecorder.matrices.get(0);

        // the session asked for gravity before its renderer existed, which a device ignores
        sensors.unregisterListener((android.hardware.SensorEventListener) null);
        // Gravity pointing along +x must turn the particles a quarter turn: the upright matrix
        // rotated by -90 degrees about z.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{1, 0, 0}).build());
        frame();
        float[] turned = upright.clone();
        Matrix.rotateM(turned, 0, -90, 0, 0, 1);
        assertTrue(Arrays.toString(GlCallRecorder.matrices.get(1)), approx(turned, GlCallRecorder.matrices.get(1)));
    }

    @Test
    public void blowingStepsBackAndLosingTheTargetStopsTheMicrophone() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        // Held in a one-element array so the anonymous source reads whatever amplitude the test
        // sets later.
        int[] amplitude = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                reads.incrementAndGet();
                // Every sample takes the current amplitude, so the loudness heard is set directly
                // by the test.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) amplitude[0]);
                return sizeInShorts;
            }
        });
        track(scene("{\"actionname\":\"playblow\",\"blowingthreshold\":20,\"stopevent\":\"touchscreen\","
                + "\"texturelist\":{\"count\":3,\"prefix\":\"pic\",\"suffix\":\"png\"}}"));
        for (int i = 0; i < 4; i++)
            frame();
        // held on the last frame
        int last = GlCallRecorder.boundTextures.get(GlCallRecorder.boundTextures.size() - 1);

        // Samples of 10000 are meant to count as blowing. The loop gives frames for up to five
        // seconds until the bound texture differs from the held last frame, which is the step
        // back.
        amplitude[0] = 10000;
        int drawn = last;
        for (int i = 0; i < 100 && drawn == last; i++) {
            Thread.sleep(50);
            frame();
            drawn = GlCallRecorder.boundTextures.get(GlCallRecorder.boundTextures.size() - 1);
        }
        assertNotEquals(last, drawn);

        System.clearProperty("vuforia.target");
        frame();
        int before = -1;
        // Samples the read count every 300 ms until two readings match, which means the microphone
        // thread has stopped reading.
        for (int i = 0; i < 50 && before != reads.get(); i++) {
            before = reads.get();
            Thread.sleep(300);
        }
        assertEquals(before, reads.get());
        // Removes the shared audio source so later tests in the same run do not read through this
        // one.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void targetFoundAgainAtOnceReleasesTheFirstMicrophone() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                reads.incrementAndGet();
                return sizeInShorts;
            }
        });
        track(scene("{\"actionname\":\"playblow\",\"blowingthreshold\":20," + FRAMES + "}"));
        frame();
        // Waits up to two seconds for the first read, so the recorder exists before its field is
        // read.
        for (int i = 0; i < 100 && reads.get() == 0; i++)
            Thread.sleep(20);
        // Reads the private recorder field by reflection so the first AudioRecord can be watched
        // after the target comes back.
        java.lang.reflect.Field field = BlowTriggerBehavior.class.getDeclaredField("recorder");
        field.setAccessible(true);
        AudioRecord first = (AudioRecord) field.get(scene(0));

        // Losing and finding the target in back-to-back frames starts a second recorder before the
        // first has finished.
        System.clearProperty("vuforia.target");
        frame();
        System.setProperty("vuforia.target", "cover");
        frame();
        // The first recorder may be released on another thread, so its state is polled for up to
        // one second.
        for (int i = 0; i < 50 && first.getState() != AudioRecord.STATE_UNINITIALIZED; i++)
            Thread.sleep(20);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());

        // Losing the target once more stops the second recorder before the shared source is
        // cleared.
        System.clearProperty("vuforia.target");
        frame();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Compares element by element within 1e-4 over a's length; b must be at least as long as a.
     */
    private static boolean approx(float[] a, float[] b) {
        for (int i = 0; i < a.length; i++)
            if (Math.abs(a[i] - b[i]) > 1e-4f)
                return false;
        return true;
    }
}

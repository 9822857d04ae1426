/*
 * Drives ARScanActivity under Robolectric against a local test server that is started once for the
 * class. The tests cover product mode, virtual mode, scan mode, a refused licence, photo and video
 * capture, barrages and camera switching. Each test opens screens through open(), which runs the
 * full lifecycle and drains the main looper, and records the controller so tearDown can unwind it.
 * Shared static state is reset before each test: ProductStore's product list, the AppUtils device
 * fields and the "vuforia.target" system property. copyPackage places a product package under
 * CacheUtils.dataDir before a screen that needs it is opened, and showTarget makes the tracker
 * report a named target.
 */
package com.torvovex.torvovex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.await;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torvovex.arlibrary.vuforia.tracking.TrackingRenderer;
import com.torvovex.candyworld.widget.BackEditText;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.www.R;
import com.google.gson.Gson;
import com.vuforia.Renderer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.microedition.khronos.opengles.GL10;

import server.TestServer;

/** The AR screen against the backend stand-in, with the Vuforia stand-in reporting the targets named in vuforia.target. */
@RunWith(RobolectricTestRunner.class)
public class ARScanActivityTest {
    /**
     * Every controller built by open(), kept so tearDown can end each activity's lifecycle; tests
     * that close a screen early remove it by index 0, which works only while it is the first one
     * still listed.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        // Runs once for the whole class, so every test here talks to the same server unless it
        // points the torvovex.api property elsewhere.
        TestServer.start();
    }

    @Before
    public void setUp() {
        // Replaces the private static product list through reflection, so products stored by one
        // test are not found by the next.
        ReflectionHelpers.setStaticField(ProductStore.class, "products", new ArrayList<VersionInfo>());
        // These fields are set directly, so the screens read a fixed device id, app version and a
        // 1080 by 1920 screen size.
        AppUtils.udid = "ar-screen-test";
        AppUtils.appVersion = "1.0";
        AppUtils.screenWidth = 1080;
        AppUtils.screenHeight = 1920;
        // With the property cleared, no target is reported until a test calls showTarget.
        System.clearProperty("vuforia.target");
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in that order, unwinding each screen as the system would;
        // controllers a test already removed and destroyed are no longer in the list.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // Cleared again so a test that fails midway does not leave a target reported for the next
        // test.
        System.clearProperty("vuforia.target");
    }

    private ARScanActivity open(Intent extras) {
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        ActivityController<ARScanActivity> controller = Robolectric.buildActivity(ARScanActivity.class, extras).setup();
        controllers.add(controller);
        // Runs work the screen posted to the main thread during startup, so it is in its loaded
        // state when returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Puts the stand-in's package as DownloadManager unpacks it: dataDir/<id>/..., file names of id given as asId. */
    private static void copyPackage(String id, String asId) throws Exception {
        // Example: copyPackage("ar1", "1022") walks stubs/server/ar/ar1 and writes under
        // dataDir/1022, so a relative path regcondata/ar1.xml would become regcondata/1022.xml.
        Path from = Paths.get("stubs/server/ar", id);
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields the start directory first and each directory before its contents,
            // so every directory is created before files are copied into it; the start directory
            // relativizes to the empty path and maps to dataDir/asId itself.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = CacheUtils.dataDir.toPath().resolve(asId).resolve(from.relativize(file).toString().replace(id, asId));
                // Files.copy without options throws when the target file already exists, so each
                // target id can be copied only once into a given data directory.
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to);
            }
        }
    }

    /** Two camera frames: the first lets the cloud finder enable the target, the second reports it. */
    private static void showTarget(String name) {
        // Set before the frames, and left set afterwards, so later frames keep reporting this name
        // until it is changed or cleared.
        System.setProperty("vuforia.target", name);
        Renderer.getInstance().begin();
        Renderer.getInstance().begin();
        // Runs what the two frames posted to the main thread, so the screen reflects the found
        // target when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects only direct children that are TextViews; text views nested deeper in the group are
     * not collected.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Reads only the view's own visibility flag; unlike isShown it ignores hidden ancestors, which
     * is why some checks below use isShown instead.
     */
    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String latestToast() {
        // Yields null when no toast has been shown since the last reset, letting tests assert that
        // none appeared.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void productIdLoadsItsPackageShowsControlsAndBarrages() throws Exception {
        copyPackage("ar1", "ar1");
        ARScanActivity activity = open(new Intent().putExtra("productId", "ar1").putExtra("title", "会动的卡片"));

        // A zero result means FLAG_NOT_TOUCHABLE is cleared: the window takes touches again once
        // loading has finished.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertFalse(visible(activity, R.id.loading_indicator));
        assertTrue(visible(activity, R.id.activity_arscan_control));
        assertEquals("会动的卡片", ((TextView) activity.findViewById(R.id.activity_arscan_title)).getText().toString());
        assertNull(latestToast());

        CheckBox barrageButton = activity.findViewById(R.id.activity_arscan_barrage_button);
        // The barrage toggle is laid out but not shown until a target is tracked.
        assertFalse(barrageButton.isShown());
        showTarget("ar1");
        assertTrue(barrageButton.isShown());

        // Checking the box starts the barrage feed; await polls until the server's text appears
        // among the group's direct children.
        barrageButton.setChecked(true);
        ViewGroup barrages = activity.findViewById(R.id.activity_arscan_control_barrage);
        await(() -> texts(barrages).contains("好可爱"));
        assertTrue(barrages.isShown());
    }

    @Test
    public void virtualModeFetchesTheProductAndDownloadsItsPackage() throws Exception {
        ARScanActivity activity = open(new Intent().putExtra("productId", "ar2").putExtra("virtual", true));

        // Polls until the fetched product is stored and its state reads 2, the same state the
        // offline test sets on a product it stores.
        await(() -> ProductStore.findProduct("ar2") != null && ProductStore.findProduct("ar2").getState() == 2);
        assertEquals("AR 卡片 ar2", ((TextView) activity.findViewById(R.id.activity_arscan_title)).getText().toString());
        // The downloaded package is unpacked under dataDir/ar2, the layout that copyPackage
        // imitates.
        assertTrue(new File(CacheUtils.dataDir, "ar2/regcondata/ar2.xml").exists());
        assertFalse(visible(activity, R.id.activity_arscan_tip));
        showTarget("ar2");
        assertTrue(visible(activity, R.id.activity_arscan_barrage_button));
    }

    @Test
    public void virtualModeOfflineFallsBackToTheStoredProductOrFails() throws Exception {
        // With no active network the screen cannot fetch, so the product and its package must come
        // from what is stored locally.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        copyPackage("ar1", "ar1");
        // A stored product built from JSON, given state 2 and backed by the ar1 package copied
        // just above.
        VersionInfo product = new Gson().fromJson("{\"id\":\"ar1\",\"title\":\"存着的卡片\",\"newestversion\":\"1.0\"}", VersionInfo.class);
        product.setState(2);
        ProductStore.putProduct(product);

        ARScanActivity stored = open(new Intent().putExtra("productId", "ar1").putExtra("virtual", true));
        assertEquals("存着的卡片", ((TextView) stored.findViewById(R.id.activity_arscan_title)).getText().toString());
        assertNull(latestToast());
        showTarget("ar1");
        assertTrue(visible(stored, R.id.activity_arscan_barrage_button));

        // An id that is neither stored nor fetchable while offline ends in the failure toast.
        open(new Intent().putExtra("productId", "unknown").putExtra("virtual", true));
        assertEquals("加载失败", latestToast());

        // A package for 1.9 and up is fetched, not refused, by an app of version 1.10.
        ProductStore.putProduct(new Gson().fromJson("{\"id\":\"new\",\"title\":\"新卡片\",\"hash\":\"new\",\"minsoftversion\":\"1.9\",\"down_url\":\""
                + TestServer.start() + "/ar/none.zip\"}", VersionInfo.class));
        // Example: against minsoftversion "1.9", version "1.10" passes when parts are compared as
        // numbers (10 > 9), but would be refused in a plain string comparison ("1.10" < "1.9"), so
        // this pair tells the two apart.
        AppUtils.appVersion = "1.10";
        open(new Intent().putExtra("productId", "new").putExtra("virtual", true));
        await(() -> "下载失败,请重试".equals(latestToast()));
        // The failure is reported by toast only; no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void scanModeOpensTheCardOrTheProductAndBackLeavesEachMode() throws Exception {
        ARScanActivity activity = open(new Intent().putExtra("scanMode", true).putExtra("scanType", 2));
        assertTrue(visible(activity, R.id.activity_arscan_scan));

        // ar1's entry is "openproduct": the product card
        showTarget("ar1");
        // The product card is added as a fragment tagged "productcard", shown in the content area.
        await(() -> activity.getFragmentManager().findFragmentByTag("productcard") != null);
        assertTrue(visible(activity, R.id.activity_arscan_content));
        // Back first closes the card and hides the content area without leaving scan mode.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("productcard"));
        assertFalse(visible(activity, R.id.activity_arscan_content));

        // ar2's entry is "downloadproduct": product mode, found only because back restarted scanning
        showTarget("ar2");
        // Product mode shows the controls and hides the scan view.
        await(() -> visible(activity, R.id.activity_arscan_control));
        assertFalse(visible(activity, R.id.activity_arscan_scan));
        await(() -> ProductStore.findProduct("ar2").getState() == 2);
        // Back from product mode returns to scan mode rather than finishing.
        activity.onBackPressed();
        assertTrue(visible(activity, R.id.activity_arscan_scan));
        assertFalse(visible(activity, R.id.activity_arscan_control));

        // the card of a product met after that one downloads, then launches with its own package
        showTarget("ar1");
        // The card's AR button is first clicked to download the product, then, once its state
        // reads 2, clicked again to launch it.
        await(() -> activity.findViewById(R.id.item_product_ar_button) != null);
        activity.findViewById(R.id.item_product_ar_button).performClick();
        await(() -> ProductStore.findProduct("ar1").getState() == 2);
        activity.findViewById(R.id.item_product_ar_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(activity, R.id.activity_arscan_control));
        showTarget("ar1");
        assertTrue(visible(activity, R.id.activity_arscan_barrage_button));
        // The first back leaves product mode for scanning; the second, with nothing else open,
        // finishes the activity.
        activity.onBackPressed();

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanModeOpensBrowserOrArticleAndScansAgainAfterAFailedEntry() throws Exception {
        List<String> asked = new ArrayList<>();
        // A second HTTP server on loopback; port 0 lets the system pick a free port. The handler
        // chooses its answer by the target name in the query.
        HttpServer entries = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        entries.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String body = "";
            if (query.contains("target=web")) body = "{\"entrytype\":\"openbrowser\",\"url\":\"http://shop.example/card\"}";
            // A body that is not JSON, for the device the server does not know.
            if (query.contains("target=lost")) body = "no udid info";
            if (query.contains("target=article")) body = "{\"entrytype\":\"openarticle\",\"id\":\"1\",\"title\":\"会动的卡片\"}";
            // The handler runs on the server's thread while the test reads the list size, so
            // additions are synchronized on the list.
            synchronized (asked) {
                asked.add(query);
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        entries.start();
        // Saved so the finally block can restore it and later tests use the main server again.
        String api = System.getProperty("torvovex.api");
        try {
            ARScanActivity activity = open(new Intent().putExtra("scanMode", true).putExtra("scanType", 2));
            // Switched only after open(), so the screen's startup requests still go to the earlier
            // address and only the entry lookups reach this server.
            System.setProperty("torvovex.api", "http://127.0.0.1:" + entries.getAddress().getPort());

            showTarget("web");
            // Polling with peek leaves the intent in place for getNextStartedActivity to consume.
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse("http://shop.example/card"), browser.getData());

            // an unknown device fails with no error; scanning must go on
            showTarget("lost");
            await(() -> asked.size() == 3);
            shadowOf(Looper.getMainLooper()).idle();

            showTarget("article");
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(ArticleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // Opening an article finishes the scan screen, which opening the browser did not.
            assertTrue(activity.isFinishing());
        } finally {
            System.setProperty("torvovex.api", api);
            entries.stop(0);
        }
    }

    @Test
    public void refusedLicenceKeyShowsTheErrorDialogThatClosesTheScreen() {
        // The licence given here is refused, so the screen stops loading without reaching the scan
        // view.
        ARScanActivity activity = open(new Intent().putExtra("scanMode", true).putExtra("license", "YOUR_AR_LICENSE_KEY"));

        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertFalse(visible(activity, R.id.loading_indicator));
        assertFalse(visible(activity, R.id.activity_arscan_scan));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        // Finds the dialog's confirm button by its label within the dialog's decor view.
        dialog.getWindow().getDecorView().findViewsWithText(found, "确定", View.FIND_VIEWS_WITH_TEXT);
        ((Button) found.get(0)).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    /** The gallery: keeps the picture handed to it, and answers with uri (null when it saves nothing). */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowGallery {
        /**
         * Static and shared across tests: saved is overwritten on each insert, and the failure
         * case resets uri in a finally block.
         */
        static Bitmap saved;
        static String uri = "content://media/external/images/media/7";

        @Implementation
        protected static String insertImage(ContentResolver resolver, Bitmap source, String title, String description) {
            // Keeps the bitmap so the test can read, through its shadow description, what was
            // drawn on it.
            saved = source;
            return uri;
        }
    }

    /** The GL thread makes the surface and draws one frame, which takes a requested screenshot. */
    private static void drawFrame(ARScanActivity activity) {
        TrackingRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        // A GL10 whose every method returns null; a call to a method with a primitive return type
        // would throw when null is unboxed, so the renderer can only use void or object-returning
        // calls here.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> null);
        renderer.onSurfaceCreated(gl, null);
        // A 320 by 480 surface, set before the frame is drawn.
        renderer.onSurfaceChanged(gl, 320, 480);
        renderer.onDrawFrame(gl);
    }

    @Test
    @Config(shadows = ShadowGallery.class)
    public void photoIsSavedToTheGalleryWithTheWatermark() throws Exception {
        // The same package is opened as ar1 and as 1022; only the 1022 picture gets the
        // watermark_ccs mark as well.
        for (String productId : new String[]{"ar1", "1022"}) {
            copyPackage("ar1", productId);
            ARScanActivity activity = open(new Intent().putExtra("productId", productId).putExtra("title", "卡片"));
            ShadowToast.reset();

            View camera = activity.findViewById(R.id.activity_arscan_camera);
            camera.performClick();
            // The capture button stays disabled while the screenshot is pending and is enabled
            // again after the save.
            assertFalse(camera.isEnabled());
            drawFrame(activity);

            await(() -> "已保存到相册".equals(latestToast()));
            assertTrue(camera.isEnabled());
            // Robolectric's shadow bitmap records its drawing operations in the description, so
            // the resource names of the drawn watermarks appear in it.
            String picture = shadowOf(ShadowGallery.saved).getDescription();
            assertTrue(picture, picture.contains("mipmap/watermark"));
            assertEquals(productId.equals("1022"), picture.contains("mipmap/watermark_ccs"));
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            // Each pass opened exactly one screen, so index 0 is that screen; it is destroyed
            // before the next pass opens another.
            controllers.remove(0).pause().stop().destroy();
        }

        // a gallery that saves nothing: the user is told so
        ShadowGallery.uri = null;
        try {
            ARScanActivity activity = open(new Intent().putExtra("productId", "ar1").putExtra("title", "卡片"));
            ShadowToast.reset();
            activity.findViewById(R.id.activity_arscan_camera).performClick();
            drawFrame(activity);
            await(() -> latestToast() != null);
            assertEquals("保存失败", latestToast());
            // No media scanner broadcast is sent when the save failed.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        } finally {
            ShadowGallery.uri = "content://media/external/images/media/7";
        }
    }

    @Test
    public void videoRecordsWithProgressStopsAfterTenSecondsAndIsScanned() throws Exception {
        copyPackage("ar1", "ar1");
        ARScanActivity activity = open(new Intent().putExtra("productId", "ar1"));
        View camera = activity.findViewById(R.id.activity_arscan_camera);
        View photo = activity.findViewById(R.id.activity_arscan_radio_photo);
        activity.findViewById(R.id.activity_arscan_radio_video).performClick();

        camera.performClick();
        // The video file is created as soon as recording starts.
        File[] videos = new File(Environment.getExternalStorageDirectory(), "DCIM/Video/Torvovex").listFiles();
        assertEquals(1, videos.length);
        assertFalse(photo.isEnabled());

        // idleFor advances the main looper's clock by 5 seconds and runs the delayed tasks due in
        // that time, half of the ten-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        View progress = activity.findViewById(R.id.activity_arscan_progress);
        Canvas canvas = new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
        progress.draw(canvas);
        // Halfway through, the arc sweeps 180 of 360 degrees (5 s of 10 s), with 10 degrees of
        // tolerance.
        assertEquals(180f, shadowOf(canvas).getDrawnArc(0).sweepAngle, 10f);

        // Another 5 seconds reaches the limit, and recording stops without a second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("已保存到相册", latestToast());
        assertTrue(photo.isEnabled());
        assertTrue(camera.isEnabled());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(videos[0].getAbsolutePath()));
    }

    @Test
    public void barrageWrittenInTheInputScreenIsPostedAndShown() throws Exception {
        copyPackage("ar1", "ar1");
        ARScanActivity activity = open(new Intent().putExtra("productId", "ar1"));
        ((CheckBox) activity.findViewById(R.id.activity_arscan_barrage_button)).setChecked(true);
        ViewGroup barrages = activity.findViewById(R.id.activity_arscan_control_barrage);
        await(() -> texts(barrages).contains("好可爱"));

        activity.findViewById(R.id.activity_arscan_barrage_input).performClick();
        // The screen starts the input activity for a result, passing the product id as arId.
        Intent input = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ar1", input.getStringExtra("arId"));
        ActivityController<BarrageInputActivity> inputController = Robolectric.buildActivity(BarrageInputActivity.class, input).setup();
        BarrageInputActivity inputActivity = inputController.get();
        ((BackEditText) inputActivity.findViewById(R.id.inputgroup_text)).setText("再来一次");
        inputActivity.findViewById(R.id.inputgroup_send).performClick();
        await(inputActivity::isFinishing);

        // Hands the input screen's result code and data back to the AR screen as if it had
        // returned.
        shadowOf(activity).receiveResult(input, shadowOf(inputActivity).getResultCode(), shadowOf(inputActivity).getResultIntent());
        // the new barrage is the next one shown
        CheckBox barrageButton = activity.findViewById(R.id.activity_arscan_barrage_button);
        // Unchecking and then checking restarts the feed, so the new barrage comes first.
        barrageButton.setChecked(false);
        barrageButton.setChecked(true);
        assertEquals("再来一次", texts(barrages).get(0));
        // its first entry scrolls in over a time set by its measured width, not at once
        assertTrue(barrages.getChildAt(0).getAnimation().getDuration() > 0);
        inputController.destroy();
    }

    @Test
    public void switchButtonShowsOnlyWithAFrontCameraAndTogglesTheFacing() {
        // No camera info has been added yet, so only a back camera is assumed.
        ARScanActivity backOnly = open(new Intent().putExtra("productId", "ar1"));
        assertFalse(visible(backOnly, R.id.activity_arscan_switch));

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The cameras are registered through Robolectric's ShadowCamera; the screen is opened
        // again because the first one had already checked for a front camera.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        controllers.remove(0).pause().stop().destroy();
        ARScanActivity activity = open(new Intent().putExtra("productId", "ar1"));
        View switchButton = activity.findViewById(R.id.activity_arscan_switch);
        assertTrue(switchButton.isShown());

        switchButton.performClick();
        // Each click flips the facing, seen in the video background reflection value, which goes
        // from 1 to 2 on the second click.
        assertEquals(1, Renderer.getInstance().getVideoBackgroundConfig().getReflection());
        switchButton.performClick();
        assertEquals(2, Renderer.getInstance().getVideoBackgroundConfig().getReflection());
    }
}

/*
 * Drives the QR scanner and the picture scanner under Robolectric by pushing generated frames
 * through the shadow camera's preview callback, then waiting with TestServer.await for the screen
 * to react. State lives in statics: tearDown resets ProductStore's product list and CameraHelper's
 * camera, setUp calls tearDown as well, and TestServer is started once for the class. The download
 * tests register this object on the default EventBus, so onDownloadEvent records each card state
 * and onUnpacked records the cache file length; card must be set before registering. Small helpers
 * find views, buttons and text, make frames, and open the screens the way the launcher does.
 */
package com.torvovex.torvovex.activity;

import static com.torvovex.torvovex.activity.MainAppScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.await;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.api.CameraHelper;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.event.DownloadEvent;
import com.torvovex.torvovex.fragment.NewScanFragment;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.www.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.TestServer;

/** The scan screens, with the framework's camera fed frames made from pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanFrames.ShadowJpegYuvImage.class)
public class ScanScreensTest {

    /**
     * Holds one entry per DownloadEvent: the button text, then " off" when the button is disabled,
     * then the progress label's text when the label is shown, e.g. "正在下载 off".
     */
    private final List<String> cardStates = new ArrayList<>();
    /**
     * Root view of the card under test. onDownloadEvent reads its button and label, so each test
     * sets it before registering.
     */
    private View card;
    /** The length of the downloaded zip when it has been unpacked. */
    private long unpackedZip = -1;

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @Before
    public void setUp() {
        AppUtils.udid = "scan-test";
        AppUtils.appVersion = "1.0";
        // Resetting here as well as after each test means every test starts from empty statics,
        // whatever ran before it.
        tearDown();
    }

    /** The product list and the camera are static: each test starts and leaves them empty. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(ProductStore.class, "products", new ArrayList<VersionInfo>());
        CameraHelper.release();
        EventBus.getDefault().unregister(this);
    }

    /** The QR scanner, as the launcher opens it. */
    static ScanActivity qrScanner() {
        MainActivity home = MainAppScreensTest.launcher();
        // The click only records the launcher's intent; open is then given that recorded intent.
        click(home, R.id.activity_main_qr);
        return open(ScanActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** The preview surface appears, so the screen opens the camera; returns that camera. */
    static Camera camera(Activity activity, int previewId) {
        SurfaceView preview = activity.findViewById(previewId);
        // Each callback registered on the fake holder gets surfaceCreated as if the surface had
        // appeared. The screen opens the camera in response, and CameraHelper keeps it in the
        // static field read below.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        return ReflectionHelpers.getStaticField(CameraHelper.class, "camera");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity activity, String title) {
        View view = activity.findViewById(R.id.item_product_ar_title);
        // Returns false when no card is in the layout or the card is hidden, so it can be polled
        // before the card exists.
        return view != null && view.isShown() && title.equals(((TextView) view).getText().toString());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static Button button(View root, String text) {
        // Searches depth-first in child order: the first Button whose text matches wins, and null
        // means there is none in the tree.
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** A camera picture of the target: its colours with some sensor noise, so it is no flat JPEG. */
    static byte[] photo(String target) {
        android.graphics.Bitmap picture = BitmapFactory.decodeFile("stubs/server/art/" + target + ".png")
                .copy(android.graphics.Bitmap.Config.ARGB_8888, true);
        // The fixed seed 7 makes the noise, and so every frame, the same on each run.
        Random random = new Random(7);
        int width = CameraHelper.previewSize.x, height = CameraHelper.previewSize.y;
        int[] pixels = new int[width * height];
        // Scaling without filtering keeps hard edges. The pixels are then read row by row with
        // stride width.
        android.graphics.Bitmap.createScaledBitmap(picture, width, height, false).getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // n lies in -30..30 and is added to all three channels alike. For example, a pixel
            // (250, 100, 0) with n = 10 becomes (255, 110, 10) after clamping.
            int n = random.nextInt(61) - 30, c = pixels[i];
            pixels[i] = 0xff000000 | ScanFrames.clamp((c >> 16 & 255) + n) << 16
                    | ScanFrames.clamp((c >> 8 & 255) + n) << 8 | ScanFrames.clamp((c & 255) + n);
        }
        return ScanFrames.nv21(pixels, width, height);
    }

    /**
     * Feeds the frame until done holds, and none after; the picture screen takes at most one frame a
     * second.
     */
    static void feed(Camera camera, byte[] frame, java.util.function.BooleanSupplier done) throws Exception {
        await(() -> {
            // Checking done before delivering means no frame arrives once the condition holds. The
            // 20 ms pause between frames gives the screen's decoding time to run.
            if (done.getAsBoolean()) return true;
            shadowOf(camera).invokePreviewCallback(frame);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return done.getAsBoolean();
        });
    }

    /**
     * Priority -1 orders this after default-priority subscribers in the same thread mode, so it
     * reads the card after they have handled the event.
     */
    @Subscribe(priority = -1)
    public void onDownloadEvent(DownloadEvent event) {
        Button action = card.findViewById(R.id.item_product_ar_button);
        TextView label = card.findViewById(R.id.item_product_ar_progress_label);
        cardStates.add(action.getText() + (action.isEnabled() ? "" : " off")
                + (label.isShown() ? " " + label.getText() : ""));
    }

    @Subscribe
    public void onUnpacked(DownloadEvent event) {
        // State 2 is the state the tests wait for as finished. The length is taken from the cache
        // file named by the hash at that moment.
        if (event.getProduct().getState() == 2)
            unpackedZip = new File(CacheUtils.cacheDir, event.getProduct().getHash()).length();
    }

    @Test
    public void qrCodeInAPreviewFrameShowsItsProductCardAndBackReturnsToTheScanner() throws Exception {
        ScanActivity activity = qrScanner();
        // The scan line's animation runs on from one draw to the next.
        View line = activity.findViewById(R.id.activity_scan_line);
        View overlay = (View) line.getParent().getParent();
        Canvas canvas = new Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        Animation running = line.getAnimation();
        overlay.draw(canvas);
        assertSame(running, line.getAnimation());
        Camera camera = camera(activity, R.id.activity_scan_preview);
        // The frame is built at CameraHelper's preview size, so its byte layout matches what the
        // screen expects from the camera.
        byte[] frame = ScanFrames.qrFrame("torvovex://ar/ar1", CameraHelper.previewSize.x, CameraHelper.previewSize.y);
        feed(camera, frame, () -> shows(activity, "AR 卡片 ar1"));
        // A newly found product that is not downloaded offers "下载" (download).
        assertEquals("下载", text(activity, R.id.item_product_ar_button));

        activity.onBackPressed();
        // Back from the card returns to the scanner panel, recognised by its counter view, instead
        // of closing the activity.
        await(() -> activity.findViewById(R.id.fragment_scan_count) != null);
        // An unknown code is a 404: scanning goes on, and the next code is found.
        byte[] unknown = ScanFrames.qrFrame("torvovex://ar/none", CameraHelper.previewSize.x, CameraHelper.previewSize.y);
        // One frame is enough here: if the 404 stopped scanning, the feed below would never see
        // the ar2 card.
        shadowOf(camera).invokePreviewCallback(unknown);
        byte[] second = ScanFrames.qrFrame("torvovex://ar/ar2", CameraHelper.previewSize.x, CameraHelper.previewSize.y);
        feed(camera, second, () -> shows(activity, "AR 卡片 ar2"));
    }

    @Test
    public void productArButtonOpensTheScanOnItsArProductAndBackClosesIt() throws Exception {
        MainTabActivity tab = open(MainTabActivity.class, MainAppScreensTest.tab(R.string.new_main_product));
        await(() -> tab.findViewById(R.id.item_product_button) != null);
        click(tab, R.id.item_product_button);
        Intent intent = shadowOf(tab).getNextStartedActivity();
        // The product tab passes the AR id as the "arId" extra, and ScanActivity opens straight on
        // that card.
        assertEquals("ar1", intent.getStringExtra("arId"));
        ScanActivity activity = open(ScanActivity.class, intent);
        await(() -> shows(activity, "AR 卡片 ar1"));
        activity.onBackPressed();
        // When opened on a product, back finishes the screen instead of returning to a scanner
        // panel.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedProductShowsWhenTheServerHasNoneAndFailedDownloadsLeaveItReadyToRetry() throws Exception {
        String base = TestServer.start();
        // A missing zip must give the download-failure toast, and a PNG served as the package must
        // give the data-error toast.
        String[][] cases = {{"/ar/none.zip", "下载失败,请重试"}, {"/img/target_ar1.png", "数据错误,请重试"}};
        for (String[] c : cases) {
            // The ids differ by URL length, "saved12" and "saved19", so the second case adds a
            // separate product.
            String id = "saved" + c[0].length();
            ProductStore.addProduct(new Gson().fromJson("{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"hash\":\""
                    + id + "\",\"minsoftversion\":\"1.9\",\"down_url\":\"" + base + c[0] + "\"}", VersionInfo.class));
            ScanActivity activity = open(ScanActivity.class, new Intent().putExtra("arId", id));
            await(() -> shows(activity, id));
            // 1.8 is below the package's minimum of 1.9.
            AppUtils.appVersion = "1.8";
            click(activity, R.id.item_product_ar_button);
            // An app older than the package's minimum gets a notice, which its button closes.
            android.app.Dialog notice = ShadowDialog.getLatestDialog();
            assertTrue(notice.isShowing());
            button(notice.getWindow().getDecorView(), "确定").performClick();
            assertFalse(notice.isShowing());
            // State 0 shows that closing the notice started nothing.
            assertEquals(0, ProductStore.findProduct(id).getState());
            // 1.10 must pass the 1.9 minimum, so versions have to compare part by part as numbers;
            // as strings, "1.10" sorts before "1.9".
            AppUtils.appVersion = "1.10";
            click(activity, R.id.item_product_ar_button);
            await(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("下载", text(activity, R.id.item_product_ar_button));
            // After either failure the button reads download again and is enabled, ready for a
            // retry.
            assertTrue(activity.findViewById(R.id.item_product_ar_button).isEnabled());
        }
    }

    @Test
    public void recognizedPictureOpensTheCardTheArScreenOrTheBrowser() throws Exception {
        MainActivity home = MainAppScreensTest.launcher();
        click(home, R.id.activity_main_scan);
        NewScanActivity activity = open(NewScanActivity.class, shadowOf(home).getNextStartedActivity());
        Camera camera = camera(activity, R.id.activity_new_scan_preview);
        // A frame without data is skipped and the next one is still taken.
        shadowOf(camera).invokePreviewCallback(null);
        shadowOf(camera).invokePreviewCallback(null);
        feed(camera, photo("target_ar1"), () -> shows(activity, "AR 卡片 ar1"));
        activity.onBackPressed();
        // Back from the card brings back the scanning fragment, and the same camera keeps feeding
        // it.
        await(() -> activity.getFragmentManager().findFragmentById(R.id.activity_new_scan_content) instanceof NewScanFragment);

        // ar2 is recognised as an AR target: instead of showing a card, the screen starts
        // ARScanActivity with productId "ar2" and virtual set.
        feed(camera, photo("target_ar2"), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent ar = shadowOf(activity).getNextStartedActivity();
        assertEquals(ARScanActivity.class.getName(), ar.getComponent().getClassName());
        assertEquals("ar2", ar.getStringExtra("productId"));
        assertTrue(ar.getBooleanExtra("virtual", false));

        // The web target opens its link through a view intent whose data ends with the article
        // image path.
        feed(camera, photo("target_web"), () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().endsWith("/img/article1.png"));

        // The product button hands over to MainTabActivity and closes the scanner.
        click(activity, R.id.fragment_new_scan_product_button);
        assertEquals(MainTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardDownloadsResumesUnzipsIsListedOnMeLaunchesAndRemoves() throws Exception {
        ScanActivity activity = open(ScanActivity.class, new Intent().putExtra("arId", "ar1"));
        await(() -> shows(activity, "AR 卡片 ar1"));
        VersionInfo product = ProductStore.findProduct("ar1");
        // Half of the zip is already in the cache: the download asks for the rest.
        byte[] zip;
        // The whole package is fetched from the test server so that half of it can be written
        // under the hash name, where the download resumes from.
        try (InputStream in = new URL(product.getDownloadUrl()).openStream()) {
            zip = in.readAllBytes();
        }
        try (FileOutputStream out = new FileOutputStream(new File(CacheUtils.cacheDir, product.getHash()))) {
            out.write(zip, 0, zip.length / 2);
        }
        card = activity.findViewById(R.id.item_product_ar_button).getRootView();
        // Registered only after card is set, because onDownloadEvent reads it.
        EventBus.getDefault().register(this);
        click(activity, R.id.item_product_ar_button);
        await(() -> product.getState() == 2);
        // The first event shows "正在下载" disabled with no progress label shown. The last shows "使用"
        // (use), enabled, with the label hidden.
        assertEquals("正在下载 off", cardStates.get(0));
        assertEquals("使用", cardStates.get(cardStates.size() - 1));
        assertTrue(activity.findViewById(R.id.item_product_ar_delete).isShown());
        File data = new File(CacheUtils.dataDir, "ar1");
        assertTrue(new File(data, "ar1.txt").isFile());
        // Unpacking leaves the files under dataDir/ar1 and removes the cached zip.
        assertFalse(new File(CacheUtils.cacheDir, product.getHash()).exists());

        // A user is set before the Me tab opens, and the first item of its list must be this same
        // product object.
        TorvoVexApplication.setUser(TestServer.login(AppUtils.udid, "13900000001"));
        MainTabActivity me = open(MainTabActivity.class, MainAppScreensTest.tab(R.string.new_main_me));
        android.widget.ListView list = me.findViewById(R.id.fragment_me_listview);
        assertEquals(product, list.getAdapter().getItem(0));

        // Once the product is downloaded, the same button launches the AR screen with its product
        // id and title.
        click(activity, R.id.item_product_ar_button);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(ARScanActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("ar1", launch.getStringExtra("productId"));
        assertEquals("AR 卡片 ar1", launch.getStringExtra("title"));

        click(activity, R.id.item_product_ar_delete);
        // The confirmation's "删除" button removes the data directory, resets the card and empties
        // ProductStore's downloaded list.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        assertFalse(data.exists());
        assertEquals("下载", text(activity, R.id.item_product_ar_button));
        assertEquals(0, ProductStore.getDownloadedProducts().size());
    }

    @Test
    public void resumeAnsweredWithTheWholeFileKeepsItAloneAndABrokenEntryFailsTheDownload() throws Exception {
        byte[] zip;
        try (InputStream in = new URL(TestServer.start() + "/ar/ar1.zip").openStream()) {
            zip = in.readAllBytes();
        }
        // A package whose one entry breaks off while it unpacks: its data starts with an invalid
        // deflate block.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("broken/broken.txt"));
            out.write(new byte[1000]);
            out.closeEntry();
        }
        byte[] broken = bytes.toByteArray();
        // A local file header is 30 bytes plus the name, and there is no extra field here, so this
        // index is the first compressed byte. 0xff sets BFINAL and block type 11, which deflate
        // reserves, so inflating fails.
        broken[30 + "broken/broken.txt".length()] = (byte) 0xff;
        // A server that ignores Range and answers each request with the whole file.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            // Every path other than /broken.zip gets the whole ar1 package with status 200,
            // whatever range was asked for.
            byte[] body = exchange.getRequestURI().getPath().equals("/broken.zip") ? broken : zip;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        files.start();
        try {
            for (String id : Arrays.asList("whole", "broken")) {
                // Each pass records only its own events. The product's hash equals its id, so the
                // half file written below is the one the download finds.
                cardStates.clear();
                VersionInfo product = ProductStore.addProduct(new Gson().fromJson("{\"id\":\"" + id + "\",\"title\":\"" + id
                        + "\",\"hash\":\"" + id + "\",\"minsoftversion\":\"1.0\",\"down_url\":\"http://127.0.0.1:"
                        + files.getAddress().getPort() + "/" + id + ".zip\"}", VersionInfo.class));
                try (FileOutputStream out = new FileOutputStream(new File(CacheUtils.cacheDir, id))) {
                    out.write(zip, 0, zip.length / 2);
                }
                ScanActivity activity = open(ScanActivity.class, new Intent().putExtra("arId", id));
                await(() -> shows(activity, id));
                card = activity.findViewById(R.id.item_product_ar_button).getRootView();
                EventBus.getDefault().register(this);
                click(activity, R.id.item_product_ar_button);
                // Waits until the download leaves state 1 and at least one event has been
                // recorded. Unregistering before the next pass lets it register again without
                // EventBus rejecting a duplicate.
                await(() -> product.getState() != 1 && !cardStates.isEmpty());
                EventBus.getDefault().unregister(this);
                if (id.equals("whole")) {
                    assertEquals(2, product.getState());
                    // The 200 answer must replace the cached half, not be appended to it;
                    // appending would leave 1.5 times the zip's length.
                    assertEquals(zip.length, unpackedZip);
                } else {
                    // The broken entry fails unpacking with the data-error toast, and the card
                    // goes back to download.
                    assertEquals("数据错误,请重试", ShadowToast.getTextOfLatestToast());
                    assertEquals("下载", text(activity, R.id.item_product_ar_button));
                }
            }
        } finally {
            // Stopping the server in finally releases its port even when an assertion fails.
            files.stop(0);
        }
    }

    @Test
    public void scannersClosedBeforeTheFirstFrameStopTheirDecodeThreads() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(ScanActivity.class, NewScanActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent()).setup();
            // The thread is read before the lifecycle ends so that its exit can be checked after
            // destroy.
            Thread decodeThread = ReflectionHelpers.getField(controller.get(), "decodeThread");
            controller.pause().stop().destroy();
            // Waits up to 5 s; a thread still alive after that fails the assertion, which names
            // the activity class.
            decodeThread.join(5000);
            assertFalse(type.getSimpleName(), decodeThread.isAlive());
        }
    }

    @Test
    public void downloadedCardOfAnOlderVersionOffersTheUpdate() throws Exception {
        // A downloaded entry for ar2 at version 0.9 makes the card offer "更新" (update) instead of
        // use.
        VersionInfo old = new Gson().fromJson("{\"id\":\"ar2\",\"newestversion\":\"0.9\",\"hash\":\"0.9\"}", VersionInfo.class);
        old.setState(2);
        ProductStore.addProduct(old);
        ScanActivity activity = open(ScanActivity.class, new Intent().putExtra("arId", "ar2"));
        await(() -> shows(activity, "AR 卡片 ar2"));
        assertEquals("更新", text(activity, R.id.item_product_ar_button));
        // A cached part longer than the package gets a 416: it is dropped and the download restarts.
        try (FileOutputStream out = new FileOutputStream(new File(CacheUtils.cacheDir, old.getHash()))) {
            out.write(new byte[100000]);
        }
        click(activity, R.id.item_product_ar_button);
        // Ends once the button reads use, meaning the restarted download has completed.
        await(() -> "使用".equals(text(activity, R.id.item_product_ar_button)));
    }

    @Test
    public void counterMoreAndAboutPanels() throws Exception {
        ScanActivity activity = qrScanner();
        click(activity, R.id.fragment_scan_more);
        await(() -> activity.findViewById(R.id.fragment_scan_about_title) != null);
        // With no products, "more" opens the about panel with its empty-state title, while the
        // about button gives the regular title.
        assertEquals(activity.getString(R.string.scan_card_about_empty), text(activity, R.id.fragment_scan_about_title));
        click(activity, R.id.fragment_scan_about_back);
        await(() -> activity.findViewById(R.id.fragment_scan_count) != null);
        click(activity, R.id.fragment_scan_about);
        await(() -> activity.findViewById(R.id.fragment_scan_about_title) != null);
        assertEquals(activity.getString(R.string.scan_card_about), text(activity, R.id.fragment_scan_about_title));
        activity.onBackPressed();
        await(() -> activity.findViewById(R.id.fragment_scan_count) != null);

        // With selected products, "more" shows their cards.
        for (String id : Arrays.asList("a", "b")) {
            VersionInfo p = new Gson().fromJson("{\"id\":\"" + id + "\",\"title\":\"" + id + "\"}", VersionInfo.class);
            // Both products get state 2 before the scanner opens again; the new scanner then shows
            // a count of 2 and card a under more.
            p.setState(2);
            ProductStore.addProduct(p);
        }
        // The first scanner is closed and a new one is opened after the store changes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        ScanActivity again = qrScanner();
        assertEquals("2", text(again, R.id.fragment_scan_count));
        click(again, R.id.fragment_scan_more);
        await(() -> shows(again, "a"));
        click(again, R.id.fragment_scan_product_back);
        await(() -> again.findViewById(R.id.fragment_scan_about) != null);
        click(again, R.id.fragment_scan_about);
        await(() -> again.findViewById(R.id.fragment_scan_about_enter) != null);
        // "Enter" closes the scanner, and the launcher opens the product list.
        click(again, R.id.fragment_scan_about_enter);
        assertTrue(again.isFinishing());
        Intent tab = shadowOf(again).getNextStartedActivity();
        // The launcher is told which tab to show through the "title" extra, which holds the tab's
        // string id.
        assertEquals(R.string.new_main_product, tab.getIntExtra("title", 0));
    }
}

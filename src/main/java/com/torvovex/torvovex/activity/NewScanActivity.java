/*
 * Runs a camera preview and, at most once a second, sends a cropped and shrunk frame to
 * ApiManager.recognizeImage, then acts on the result. The preview callback posts frames as message
 * 1 to DecodeHandler on its own DecodeThread. That handler compresses and uploads the frame, then
 * posts the outcome to ResultHandler on the UI thread: message 11 with the JSON on a match, 12
 * otherwise. DecodeHandler's busy and ready flags decide whether a frame is posted, and a match
 * leaves ready false until setScanning(true) resumes scanning. onDestroy ends the decode thread
 * with message 2.
 */
package com.torvovex.torvovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.CameraHelper;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.fragment.NewScanFragment;
import com.torvovex.torvovex.fragment.NewScanProductFragment;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.www.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class NewScanActivity extends Activity {

    private static final Gson gson = new Gson();

    /**
     * Built as a field of the activity, so it is created on the UI thread and handles results
     * there. The weak reference lets a destroyed activity be collected, and results that arrive
     * after that are dropped.
     */
    private static class ResultHandler extends Handler {

        private final WeakReference<NewScanActivity> activityRef;

        public ResultHandler(NewScanActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11: { // 识别成功
                    JsonObject object = (JsonObject) msg.obj;
                    NewScanActivity activity = activityRef.get();
                    if (activity != null) {
                        // entrytype picks the action. Any other value does nothing, and because
                        // the match left the decoder's ready flag false, scanning only resumes
                        // through setScanning(true).
                        String entryType = object.get("entrytype").getAsString();
                        if ("openproduct".equals(entryType)) { //打开商品卡片
                            VersionInfo productInfo = gson.fromJson(object, VersionInfo.class);
                            productInfo = ProductStore.addProduct(productInfo);
                            activity.showProductCard(productInfo);
                        } else if ("downloadproduct".equals(entryType)) { //打开AR扫描
                            VersionInfo productInfo = gson.fromJson(object, VersionInfo.class);
                            productInfo = ProductStore.putProduct(productInfo);
                            activity.openArScan(productInfo);
                        } else if ("openbrowser".equals(entryType)) { //打开链接
                            String url = object.get("url").getAsString();
                            activity.openUri(url);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Runs on DecodeThread's looper. busy covers one frame from compression to response. ready
     * turns false when a frame starts and stays false after a match; it returns to true on a miss,
     * a failure, a too-small frame or setScanning(true).
     */
    public static class DecodeHandler extends Handler {

        public boolean busy = false;
        public boolean ready = true;

        private Handler parentHandler;

        public DecodeHandler(Handler handler) {
            super();
            this.parentHandler = handler;
        }

        private void decodeFrame(byte[] data, int width, int height) {
            busy = true;
            ready = false;
            byte[] imageBytes = compressFrame(data, width, height);
            // Frames that fail to compress or come out under 10240 bytes are not sent, and
            // scanning continues with the next frame.
            if (imageBytes == null || imageBytes.length < 1024 * 10) {
                busy = false;
                ready = true;
                return;
            }
            ApiManager.recognizeImage(imageBytes, new JsonResponseHandler<JsonObject>(JsonObject.class) {
                @Override
                public void onSuccess(int statusCode, JsonObject object) {
                    // A response without entrytype counts as a miss: message 12 is posted and
                    // ready is restored so scanning continues. A match posts message 11 and leaves
                    // ready false.
                    if (object.get("entrytype") == null) {
                        Message msg = new Message();
                        msg.what = 12;
                        parentHandler.sendMessage(msg);

                        ready = true;
                    } else {
                        Message msg = new Message();
                        msg.what = 11;
                        msg.obj = object;
                        parentHandler.sendMessage(msg);
                    }

                    busy = false;
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    // On failure both flags are reset, so the next frame allowed by the one-second
                    // throttle is tried.
                    busy = false;
                    ready = true;
                }
            });
        }

        /**
         * Crops a centred square from the NV21 frame, with a side of 90% of the shorter edge, and
         * encodes it as JPEG at quality 100. It then decodes that as RGB_565, scales it to 340 by
         * 340 and re-encodes it at quality 70. Example: 1280 by 720 gives side 648, top 36 and
         * left 316, so the crop rect runs from 316,36 to 964,684. Returns null for null data, a
         * zero size or any exception.
         */
        public byte[] compressFrame(byte[] data, int width, int height) {
            if (data == null || width == 0 || height == 0)
                return null;
            int imageMinLen = Math.min(width, height);
            int imageWidth = (int) (imageMinLen * 0.9f);
            int top = (height - imageWidth) / 2;
            int left = (width - imageWidth) / 2;
            try {
                YuvImage yuv = new YuvImage(data, ImageFormat.NV21, width, height, null);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                yuv.compressToJpeg(new Rect(left, top, imageWidth + left, imageWidth + top), 100, bos);
                byte[] bs = bos.toByteArray();
                bos.close();
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length, bmOptions);
                bitmap = Bitmap.createScaledBitmap(bitmap, 340, 340, true);

                bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                bs = bos.toByteArray();
                return bs;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * what 1 carries a frame, with its width in arg1 and its height in arg2. what 2 quits this
         * thread's looper, which ends DecodeThread.run.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    decodeFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
                    break;
                }
                case 2: {
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                }
            }
        }
    }

    public static class DecodeThread extends Thread {
        private DecodeHandler handler;
        private final CountDownLatch readyLatch = new CountDownLatch(1);
        private Handler parentHandler;

        public DecodeThread(Handler handler) {
            super();
            setName("DecodeThread");
            this.parentHandler = handler;
        }

        /**
         * If the wait is interrupted before run has counted down, this returns null. After the
         * looper quits it also returns null, because run clears the field.
         */
        public DecodeHandler getHandler() {
            try {
                readyLatch.await();
            } catch (InterruptedException ie) {
            }
            return handler;
        }

        @Override
        public void run() {
            // prepare must come before creating the handler so that the handler binds to this
            // thread's looper. countDown then releases waiting callers, and loop blocks until
            // message 2 quits it.
            Looper.prepare();
            handler = new DecodeHandler(parentHandler);
            readyLatch.countDown();
            Looper.loop();
            handler = null;
        }

    }

    private DecodeThread decodeThread;
    private DecodeHandler decodeHandler;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private NewScanFragment scanFragment;

    private String license;

    private Camera.PreviewCallback previewCallback;
    private final ResultHandler resultHandler = new ResultHandler(this);

    /**
     * Swaps the scan fragment for the product card tagged "productcard". Decoding is not
     * re-enabled here, so it stays paused while the card is shown.
     */
    private void showProductCard(VersionInfo productInfo) {
        NewScanProductFragment fragment = new NewScanProductFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", productInfo);
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.present_in, android.R.animator.fade_out).replace(R.id.activity_new_scan_content, fragment, "productcard").commit();
    }

    private void openUri(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
        setScanning(true);
    }

    private void openArScan(VersionInfo productInfo) {
        Intent intent = new Intent();
        intent.setClass(this, ARScanActivity.class);
        if(license != null && license.length() > 0)
            intent.putExtra("license", license);
        intent.putExtra("productId", productInfo.getAppId());
        intent.putExtra("virtual", true);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
        setScanning(true);
    }

    /**
     * Returns early when the scan fragment is already visible. Otherwise it re-enables decoding
     * and brings the scan fragment back in place of the product card.
     */
    public void showScanFragment() {
        if(scanFragment.isVisible())
            return;
        setScanning(true);
        getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, R.animator.dimess_out).replace(R.id.activity_new_scan_content, scanFragment).commit();
    }

    public void setScanning(boolean scanning) {
        if(decodeHandler != null)
            decodeHandler.ready = scanning;
    }

    @Override
    public void onBackPressed() {
        if(scanFragment.isVisible()) {
            super.onBackPressed();
            overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
        } else {
            showScanFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_scan);

        CameraHelper.initScreenSize(this);

        Intent intent = getIntent();
        license = intent.getStringExtra("license");

        scanFragment = new NewScanFragment();
        getFragmentManager().beginTransaction().replace(R.id.activity_new_scan_content, scanFragment).commit();

        // The first frame only fetches the decode handler, waiting on the thread's latch if
        // needed, and is then dropped. Later frames are throttled to one per second and skipped
        // while the decoder is busy or paused.
        previewCallback = new Camera.PreviewCallback() {
            private long lastFrameTime = 0;
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
                if(decodeHandler == null) {
                    decodeHandler = decodeThread.getHandler();
                    return;
                }
                long time = System.currentTimeMillis();
                // Example: after a frame passes at time t, one at t+400 ms is dropped and one at
                // t+1100 ms passes the throttle.
                if(time - lastFrameTime < 1000)
                    return;
                // The timestamp is taken before the busy check, so a frame skipped because the
                // decoder is busy or paused still opens a new one-second window.
                lastFrameTime = time;
                if(decodeHandler.busy || !decodeHandler.ready)
                    return;
                Message msg = new Message();
                msg.what = 1;
                msg.obj = bytes;
                msg.arg1 = CameraHelper.previewSize.x;
                msg.arg2 = CameraHelper.previewSize.y;
                decodeHandler.sendMessage(msg);
            }
        };

        // decodeThread must be set before the first preview frame, since the callback calls its
        // getHandler; the camera is only opened later, in surfaceCreated.
        decodeThread = new DecodeThread(resultHandler);
        decodeThread.start();

        surfaceView = (SurfaceView)findViewById(R.id.activity_new_scan_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The camera is opened with the preview callback once the surface exists, and
                // released when the surface is destroyed.
                CameraHelper.open(NewScanActivity.this.surfaceHolder, previewCallback, true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                CameraHelper.release();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Message 2 quits the decode thread's looper so the thread ends with the activity.
        decodeThread.getHandler().sendEmptyMessage(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preview is stopped while paused and restarted in onResume with the same callback;
        // onResume also returns to the scan fragment.
        CameraHelper.stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraHelper.startPreview(previewCallback);
        showScanFragment();
    }
}

/*
 * Scans QR codes from the camera preview and shows the product each code refers to, or, when
 * started with an "arId" extra, loads and shows that one product without scanning. Preview frames
 * go to a background decode thread through its handler, but only while that handler is neither
 * busy nor paused by its searching flag. The decoded code comes back to ScanHandler as message 11
 * and is looked up on the server. A successful lookup stores the product in ProductStore and swaps
 * in a product fragment, which turns decoding off. setDecodeEnabled is the single switch that the
 * fragment-swapping methods use to pause and resume decoding.
 */
package com.torvovex.torvovex.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.CameraHelper;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.app.QrDecoder.DecodeHandler;
import com.torvovex.torvovex.app.QrDecoder.DecodeThread;
import com.torvovex.torvovex.fragment.ScanAboutFragment;
import com.torvovex.torvovex.fragment.ScanFragment;
import com.torvovex.torvovex.fragment.ScanProductFragment;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.www.R;
import com.google.zxing.Result;

import java.lang.ref.WeakReference;

public class ScanActivity extends Activity {

    /**
     * Comes from the "arId" extra; when non-null the activity runs in single-product mode and
     * scanFragment is never created.
     */
    private String arTargetId;

    /**
     * Receives decode results from the decode thread on the main thread.
     */
    private final ScanHandler handler = new ScanHandler(this);
    private DecodeThread decodeThread;
    /**
     * May stay null until it is fetched from decodeThread; its busy and searching flags decide
     * whether a frame is submitted.
     */
    private DecodeHandler decodeHandler;
    private Camera.PreviewCallback previewCallback;

    private ScanFragment scanFragment;
    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        Intent intent = getIntent();
        if (intent != null)
            arTargetId = intent.getStringExtra("arId");

        // Only scanner mode creates scanFragment, so onBackPressed checks arTargetId first before
        // touching it.
        if (arTargetId == null) {
            scanFragment = new ScanFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_scan_content, scanFragment)
                    .commit();
        }

        CameraHelper.initScreenSize(this);

        previewCallback = new Camera.PreviewCallback() {

            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // A frame is dropped while the decoder is busy or not searching. While the handler
                // is still null, the frame is only used to fetch it and is not decoded.
                if (decodeHandler != null) {
                    if (!decodeHandler.busy && decodeHandler.searching) {
                        // 1: decode this preview frame
                        Message message = new Message();
                        message.what = 1;
                        message.obj = data;
                        // The raw frame has no dimensions of its own, so the preview width and
                        // height travel in arg1 and arg2.
                        message.arg1 = CameraHelper.previewSize.x;
                        message.arg2 = CameraHelper.previewSize.y;
                        decodeHandler.sendMessage(message);
                    }

                } else {
                    decodeHandler = decodeThread.getHandler();
                }
            }
        };

        // Started here, before the surface callback can open the camera, so decodeThread is
        // already assigned when the first preview frame arrives.
        decodeThread = new DecodeThread(handler);
        decodeThread.start();

        previewView = (SurfaceView) findViewById(R.id.activity_scan_preview);
        surfaceHolder = previewView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Ties the camera's lifetime to the preview surface: it opens when the surface is created
        // and is released when the surface is destroyed.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                CameraHelper.release();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                CameraHelper.open(surfaceHolder, previewCallback, true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });

        // In single-product mode busy is set to true, so preview frames are never sent for
        // decoding while the product loads by id.
        if (arTargetId != null) {
            if (decodeHandler == null)
                decodeHandler = decodeThread.getHandler();
            decodeHandler.busy = true;
            fetchProduct(arTargetId, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 2: stop the decode thread
        decodeThread.getHandler().sendEmptyMessage(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preview stops on pause and restarts on resume, using the same callback so frames keep
        // feeding the decoder.
        CameraHelper.stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraHelper.startPreview(previewCallback);
    }

    /**
     * isQrCode picks the endpoint: decoded text goes to the QR lookup and an arId goes to the id
     * lookup. On success both store the product and show the instance that addProduct returns. On
     * failure both re-enable decoding so scanning can resume. A failed id lookup falls back to a
     * cached copy from ProductStore.findProduct and shows a toast only if no cached copy exists.
     */
    private void fetchProduct(final String id, final boolean isQrCode) {
        if (isQrCode) {
            ApiManager.getArProductByQrCode(id, new JsonResponseHandler<VersionInfo>(VersionInfo.class) {
                @Override
                public void onSuccess(int statusCode, VersionInfo version) {
                    VersionInfo product = ProductStore.addProduct(version);
                    showProduct(product);
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    setDecodeEnabled(true);
                    // A 404 reply shows nothing; any other failure status shows a toast.
                    if (statusCode == 404) ;
                    else
                        Toast.makeText(ScanActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            ApiManager.getArProductById(id, new JsonResponseHandler<VersionInfo>(VersionInfo.class) {
                @Override
                public void onSuccess(int statusCode, VersionInfo version) {
                    VersionInfo product = ProductStore.addProduct(version);
                    showProduct(product);
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable) {
                    setDecodeEnabled(true);
                    VersionInfo product = ProductStore.findProduct(id);
                    if (product != null) {
                        showProduct(product);
                    } else {
                        Toast.makeText(ScanActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a destroyed
     * activity alive; results that arrive after the activity is collected are dropped.
     */
    private static class ScanHandler extends Handler {

        private final WeakReference<ScanActivity> activityRef;

        public ScanHandler(ScanActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 11: // a QR code was decoded
                    // For message 11 the decode thread puts a ZXing Result in obj, and its text
                    // becomes the QR id sent to the server.
                    Result result = (Result) message.obj;
                    String text = result.getText();
                    ScanActivity activity = activityRef.get();
                    if (activity != null)
                        activity.fetchProduct(text, true);
                    break;
            }
        }
    }

    /**
     * Puts scanFragment back and resumes decoding.
     */
    public void showScanner() {
        setDecodeEnabled(true);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, R.animator.dimess_out)
                .replace(R.id.activity_scan_content, scanFragment)
                .commit();
    }

    /**
     * Stops decoding while a product is shown. The product is passed as a Serializable, and "back"
     * is added only in single-product mode.
     */
    public void showProduct(VersionInfo product) {
        setDecodeEnabled(false);
        Fragment fragment = new ScanProductFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("product", product);
        if (arTargetId != null)
            arguments.putBoolean("back", true);
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.present_in, android.R.animator.fade_out)
                .replace(R.id.activity_scan_content, fragment)
                .commit();
    }

    /**
     * Does nothing if the decode handler has not been fetched yet.
     */
    public void setDecodeEnabled(boolean isEnabled) {
        if (decodeHandler != null)
            decodeHandler.searching = isEnabled;
    }

    public void showEmptyAbout() {
        setDecodeEnabled(false);
        Bundle args = new Bundle();
        Fragment fragment = new ScanAboutFragment();
        args.putBoolean("empty", true);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.present_in, android.R.animator.fade_out)
                .replace(R.id.activity_scan_content, fragment)
                .commit();
    }

    public void showAbout() {
        setDecodeEnabled(false);
        Fragment fragment = new ScanAboutFragment();
        Bundle args = new Bundle();
        args.putBoolean("empty", false);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.present_in, android.R.animator.fade_out)
                .replace(R.id.activity_scan_content, fragment)
                .commit();
    }

    /**
     * Shows the product fragment with empty arguments, so no "product" key is present.
     */
    public void showBlankProduct() {
        setDecodeEnabled(false);
        Fragment fragment = new ScanProductFragment();
        fragment.setArguments(new Bundle());
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.present_in, android.R.animator.fade_out)
                .replace(R.id.activity_scan_content, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // In scanner mode, back from any other fragment returns to the scanner instead of leaving.
        // Otherwise the activity closes with the pop animation.
        if (arTargetId == null && !scanFragment.isVisible())
            showScanner();
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
        }
    }
}

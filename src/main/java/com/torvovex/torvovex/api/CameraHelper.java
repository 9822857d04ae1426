/*
 * Holds one shared camera in a static field and configures it for a portrait preview.
 * initScreenSize must run before open, because open picks the supported preview size whose aspect
 * ratio is closest to screenSize. open creates the camera only if none is held, then sets JPEG
 * capture, continuous focus when offered, a 90-degree rotation and the chosen size, and attaches
 * the surface. startPreview, stopPreview and release act on that same instance and do nothing when
 * it is null.
 */
package com.torvovex.torvovex.api;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class CameraHelper {
    private static Camera camera;

    public static Point screenSize;
    public static Point previewSize;

    /**
     * Each size's height/width is compared with the screen's width/height, so a landscape preview
     * can match a portrait screen. For example, a 1080x1920 screen gives 0.5625, which a 1920x1080
     * preview matches exactly. If no sizes are listed, it returns (0, 0).
     */
    private static Point findBestPreviewSize(Camera.Parameters parameters, Point screenSize) {
        float target = (float) screenSize.x / (float) screenSize.y;

        Camera.Size best = null;
        // Any real ratio difference is far below 100, so the first listed size always replaces
        // null.
        float lowestRatio = 100.0F;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            float ratio = (float) size.height / (float) size.width;

            if (Math.abs(ratio - target) < lowestRatio) {
                best = size;
                lowestRatio = Math.abs(ratio - target);
            }
        }

        if (best == null) {
            return new Point(0, 0);
        }

        return new Point(best.width, best.height);
    }

    public static void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public static void initScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenSize = new Point(display.getWidth(), display.getHeight());
    }


    public static void startPreview(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallback(callback);
            camera.startPreview();
        }
    }


    /**
     * cb is attached only when this call creates the camera. If a camera is already held, it keeps
     * its existing callback and is just reconfigured.
     */
    public static void open(SurfaceHolder myHolder, Camera.PreviewCallback cb, boolean shouldSetPreviewCallback) {
        try {
            if (camera == null) {
                camera = Camera.open();
                if (camera == null) {
                    return;
                }

                if (shouldSetPreviewCallback) {
                    camera.setPreviewCallback(cb);
                }
            }

            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(PixelFormat.JPEG);
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            parameters.setRotation(90);
            previewSize = findBestPreviewSize(parameters, screenSize);
            parameters.setPreviewSize(previewSize.x, previewSize.y);

            camera.setParameters(parameters);

            camera.setDisplayOrientation(90);

            try {
                camera.setPreviewDisplay(myHolder);
                // When shouldSetPreviewCallback is false, preview is not started here. Callers
                // start it later with startPreview. Autofocus needs a running preview.
                if (shouldSetPreviewCallback) {
                    camera.startPreview();
                    camera.cancelAutoFocus();
                    camera.autoFocus(new AutoFocusHandler());
                }
            } catch (Exception e) {
                // A failure while attaching the surface releases the camera and clears the field,
                // so the next open starts fresh.
                camera.stopPreview();
                camera.release();
                camera = null;
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /**
     * Cancels autofocus on the shared camera as soon as a focus pass ends, whether or not it
     * succeeded.
     */
    static class AutoFocusHandler implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (CameraHelper.camera != null) {
                CameraHelper.camera.cancelAutoFocus();
            }
        }
    }


}

package com.torvovex.torvovex.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Camera preview frames (NV21, as the camera gives them) made from a picture, for the scan tests.
 */
public class ScanFrames {

    /** A frame of the given size holding a QR code of the text in its middle. */
    public static byte[] qrFrame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height) - 20;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int mx = x - (width - side) / 2, my = y - (height - side) / 2;
                boolean black = mx >= 0 && my >= 0 && mx < side && my < side && matrix.get(mx, my);
                pixels[y * width + x] = black ? 0xff000000 : 0xffffffff;
            }
        return nv21(pixels, width, height);
    }

    /** A frame of the given size showing the picture scaled over the whole frame. */
    public static byte[] pictureFrame(Bitmap picture, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(picture, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        return nv21(pixels, width, height);
    }

    static byte[] nv21(int[] argb, int width, int height) {
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                yuv[y * width + x] = (byte) clamp((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    yuv[uv] = (byte) clamp((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    yuv[uv + 1] = (byte) clamp((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        return yuv;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /**
     * The framework's YuvImage encodes JPEG in native code that Robolectric lacks; this does the
     * same conversion through Bitmap, which Robolectric's native graphics encodes.
     */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int width = real.getWidth(), height = real.getHeight();
            byte[] data = real.getYuvData();
            int[] pixels = new int[rect.width() * rect.height()];
            for (int y = 0; y < rect.height(); y++)
                for (int x = 0; x < rect.width(); x++) {
                    int px = rect.left + x, py = rect.top + y;
                    int l = 1192 * Math.max((data[py * width + px] & 0xff) - 16, 0);
                    int uv = width * height + (py / 2) * width + (px & ~1);
                    int v = (data[uv] & 0xff) - 128, u = (data[uv + 1] & 0xff) - 128;
                    int r = clamp((l + 1634 * v) >> 10), g = clamp((l - 833 * v - 400 * u) >> 10),
                            b = clamp((l + 2066 * u) >> 10);
                    pixels[y * rect.width() + x] = 0xff000000 | r << 16 | g << 8 | b;
                }
            return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}

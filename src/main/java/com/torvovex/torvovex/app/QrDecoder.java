/*
 * Decodes QR codes from camera preview frames on a dedicated worker thread. DecodeThread prepares
 * a Looper, builds a DecodeHandler on it and opens a latch so getHandler can return that handler.
 * Callers then send what 1 with the frame bytes, width and height, and what 2 to stop the loop.
 * For each frame the handler runs the static decode and replies to the result Handler with what 11
 * and the Result, or with what 12 when nothing was found. One QRCodeReader is shared by every
 * decode call.
 */
package com.torvovex.torvovex.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.CountDownLatch;

public class QrDecoder {

    /**
     * Created on first use, then reused and reset after every attempt.
     */
    private static QRCodeReader reader;

    /**
     * Returns null for a null source and when decoding throws, which includes frames without a
     * readable code; the exception is only printed.
     */
    public static Result decode(LuminanceSource source) {
        if (source == null) {
            return null;
        }

        Result result = null;
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        if (reader == null) {
            reader = new QRCodeReader();
        }
        try {
            result = reader.decode(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Sits in finally so the reader's state is cleared after failures too.
            reader.reset();
        }

        return result;
    }

    public static class DecodeThread extends Thread {

        private DecodeHandler handler;
        private Handler resultHandler;
        /**
         * A count of one, released once run has built the handler.
         */
        private final CountDownLatch ready;

        public DecodeThread(Handler resultHandler) {
            this.setName("DecodeThread");
            ready = new CountDownLatch(1);
            this.resultHandler = resultHandler;
        }

        /**
         * Blocks until run has created the handler, so start() must be called first or the wait
         * never ends.
         */
        public DecodeHandler getHandler() {
            try {
                ready.await();
            } catch (InterruptedException ie) {
                // interrupted while waiting: return whatever handler exists
            }
            return handler;
        }

        @Override
        public void run() {
            // A Handler binds to the calling thread's Looper, so prepare must come before the
            // handler is built; its messages then run on this thread.
            Looper.prepare();
            handler = new DecodeHandler(resultHandler);
            ready.countDown();
            Looper.loop();
            // loop returns only after quit (what 2); the handler is then dropped, so later
            // getHandler calls return null.
            handler = null;
        }
    }

    public static class DecodeHandler extends Handler {

        /**
         * Public flags for callers: searching turns false after the first hit, and nothing here
         * sets it back.
         */
        public boolean searching = true;
        public boolean busy = false;

        private Handler resultHandler;

        public DecodeHandler(Handler resultHandler) {
            this.resultHandler = resultHandler;
        }

        private void decodeFrame(byte[] bytes, int width, int height) {
            LuminanceSource source = toLuminanceSource(bytes, width, height);
            Result result = QrDecoder.decode(source);

            if (result != null) {
                searching = false;
                Message message = new Message();
                // QR code found
                message.what = 11;
                message.obj = result;
                resultHandler.sendMessage(message);
            } else {
                Message message = new Message();
                // no QR code in this frame
                message.what = 12;
                resultHandler.sendMessage(message);
            }
        }

        /**
         * Crops the full frame from (0, 0), so the first width*height bytes must be the luminance
         * plane; for example, 640 by 480 needs 307200 of them. The final true mirrors the image
         * horizontally.
         */
        public PlanarYUVLuminanceSource toLuminanceSource(byte[] bytes, int width, int height) {
            return new PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, true);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {

                // decode one preview frame
                case 1:
                    busy = true;
                    // obj carries the frame bytes, arg1 the width and arg2 the height; busy stays
                    // true only while this call runs.
                    decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                    busy = false;
                    break;

                // stop this thread's looper
                case 2:
                    // myLooper is this thread's Looper because the handler runs here, so quitting
                    // it ends the loop in run.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
            }
        }
    }

}

package com.torvovex.arlibrary.vuforia.render;

import android.app.Activity;
import android.os.Handler;

import org.almenex.PlaybackListener;
import org.almenex.core.FrameSize;
import org.almenex.core.VideoEncoder;

/**
 * Records the rendered AR view into a video file: each frame drawn between beginFrame() and
 * endFrame() goes to the encoder. The listener hears of start, stop and errors on the UI thread;
 * of stop and errors after the call that ended the recording has returned, as from a real encoder.
 */
public class ViewRecorder implements PlaybackListener {
    /**
     * Size of the recorded frames; the renderer crops the view into it.
     */
    private static final FrameSize frameSize = new FrameSize(1280, 720);

    private final Activity activity;
    private final PlaybackListener listener;
    private VideoEncoder encoder;

    public ViewRecorder(Activity activity, PlaybackListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void start(String outputPath) {
        if (isActive())
            stop();
        encoder = new VideoEncoder(outputPath, frameSize, this);
        encoder.start();
    }

    public boolean isActive() {
        return encoder != null && encoder.isStarted();
    }

    public void stop() {
        if (encoder != null)
            encoder.stop();
        encoder = null;
    }

    /**
     * False while not recording; otherwise the encoder's frame is bound for drawing.
     */
    public boolean beginFrame() {
        return encoder != null && encoder.beginFrame();
    }

    public void endFrame() {
        encoder.endFrame();
    }

    public int getFrameWidth() {
        return frameSize.getWidth();
    }

    public int getFrameHeight() {
        return frameSize.getHeight();
    }

    @Override
    public void onStart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
    }

    @Override
    public void onProgress(final float percent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percent);
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(e);
            }
        });
    }

    @Override
    public void onStop() {
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStop();
            }
        });
    }

    @Override
    public void onPause() {
        listener.onPause();
    }

    @Override
    public void onResume() {
        listener.onResume();
    }
}

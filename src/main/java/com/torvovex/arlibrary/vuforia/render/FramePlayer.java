/*
 * Wraps one MediaPlayer created by init(), which has to run before the other calls. load() resets
 * the player, sets the file, attaches a Surface over a SurfaceTexture when a texture id is set,
 * and prepares synchronously. play() and stop() then move the State field along, and
 * onCompletion() marks REACHED_END. On the GL thread, getTransformMatrix() pulls each decoded
 * frame into the texture.
 */
package com.torvovex.arlibrary.vuforia.render;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

/**
 * Plays a media file for a scene: sound alone, or video into the GL texture given by
 * setTextureId() before load().
 */
public class FramePlayer implements MediaPlayer.OnCompletionListener {
    public enum State { NOT_READY, READY, PLAYING, STOPPED, REACHED_END, ERROR }

    public enum Trigger { ON_TEXTURE }

    private MediaPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int textureId;
    private State state = State.NOT_READY;

    public void init() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
    }

    public boolean load(String path, Trigger trigger, boolean playImmediately, int seekPosition) {
        // Resetting first returns the player to its idle state, where setDataSource is allowed,
        // and frees any surface from an earlier load.
        unload();
        try {
            mediaPlayer.setDataSource(path);
            // A texture id of 0, the default, leaves no surface, so only sound plays.
            if (textureId > 0) {
                surfaceTexture = new SurfaceTexture(textureId);
                surface = new Surface(surfaceTexture);
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.prepare();
            state = State.READY;
        } catch (Exception e) {
            e.printStackTrace();
            state = State.ERROR;
            return false;
        }
        if (playImmediately)
            play(false, seekPosition);
        return true;
    }

    public void play(boolean fullscreen, int seekPosition) {
        if (state == State.NOT_READY || state == State.ERROR)
            return;
        // A stopped MediaPlayer must be prepared again before start().
        if (state == State.STOPPED) {
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                state = State.ERROR;
                return;
            }
        }
        mediaPlayer.seekTo(seekPosition);
        mediaPlayer.start();
        state = State.PLAYING;
    }

    public void stop() {
        // Only states with a prepared player are stopped; other states are left as they are.
        if (state == State.READY || state == State.PLAYING || state == State.REACHED_END) {
            mediaPlayer.stop();
            state = State.STOPPED;
        }
    }

    public void unload() {
        mediaPlayer.reset();
        if (surfaceTexture != null) {
            surface.release();
            surfaceTexture.release();
            surfaceTexture = null;
        }
        state = State.NOT_READY;
    }

    public State getStatus() {
        return state;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * Latches the newest video frame into the texture and gives its texture-coordinate transform.
     */
    public void getTransformMatrix(float[] matrix) {
        if (surfaceTexture != null) {
            // updateTexImage has to run on the thread whose GL context owns the texture.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(matrix);
        }
    }

    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        state = State.REACHED_END;
    }
}

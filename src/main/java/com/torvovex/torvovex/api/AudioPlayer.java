/*
 * Plays one media source at a time through a single shared static MediaPlayer, with a
 * MediaMetadataRetriever pointed at the same path for frame grabs. prepare swaps in a new source,
 * routes the MediaPlayer callbacks to the one registered PlaybackListener, and sets up the
 * retriever on a background thread before starting the caller's task. play starts a ticker that
 * reports the position in whole seconds every 100 ms while playback runs. captureFrame and
 * loadCachedBitmap share a disk cache in CacheUtils.cacheDir keyed by the md5 of the path.
 * setVolume, seekSeconds, getDurationSeconds and the surface callback use player directly, so
 * prepare must run first and again after release.
 */
package com.torvovex.torvovex.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.CacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class AudioPlayer {
    private static MediaPlayer player;
    private static String currentPath;
    private static MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    /**
     * Created during class initialisation, so it is bound to the Looper of the thread that first
     * loads this class, and the ticker runs on that thread.
     */
    private static Handler handler = new Handler();
    private static PlaybackListener listener;
    private static Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            // Milliseconds are truncated to whole seconds, e.g. 12,345 ms is reported as 12.
            int position = AudioPlayer.player.getCurrentPosition();
            if (listener != null) listener.onProgress(position / 1000);
            // The ticker reschedules itself only while playing, so after a pause or completion it
            // stops until play posts it again.
            if (player.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    public static Bitmap captureFrame() {
        // The cache key depends only on the path, not on the position, so one frame is kept per
        // source and a cached frame is returned whatever the current position is.
        String name = AppUtils.md5(currentPath);
        if (name == null) return null;
        Bitmap bitmap = null;
        File file = new File(CacheUtils.cacheDir, name);
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        if (bitmap == null) {
            if (player != null) {
                // getFrameAtTime takes microseconds, so milliseconds are multiplied by 1000L; the
                // long factor keeps large positions from overflowing int, e.g. 5,000 ms becomes
                // 5,000,000 µs.
                bitmap = AudioPlayer.retriever.getFrameAtTime(
                        AudioPlayer.player.getCurrentPosition() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } else {
                bitmap = AudioPlayer.retriever.getFrameAtTime();
            }

            try {
                // A freshly grabbed frame is written as JPEG at quality 80 under the same name, so
                // later calls and loadCachedBitmap can read it back.
                FileOutputStream stream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                stream.flush();
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Uses the same md5 naming as captureFrame, so passing the path given to prepare returns the
     * frame captureFrame stored; gives null when no such file exists.
     */
    public static Bitmap loadCachedBitmap(String imgPath) {
        String name = AppUtils.md5(imgPath);
        if (name == null) return null;
        File file = new File(CacheUtils.cacheDir, name);
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } else {
            return null;
        }
    }

    public static void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public static void seekSeconds(int seconds) {
        // Seconds become milliseconds for MediaPlayer, e.g. 90 becomes 90,000.
        player.seekTo(seconds * 1000);
    }

    public static void bindTextureView(TextureView textureView) {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            Surface surface;

            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                // The player present when the texture becomes available gets the surface; a player
                // created later by prepare receives it only if this callback fires again.
                AudioPlayer.player.setSurface(surface);
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (surface != null) surface.release();
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

    public static void setListener(PlaybackListener listener) {
        AudioPlayer.listener = listener;
    }

    public static synchronized void prepare(String path, final AsyncTask<Integer, Bitmap, Boolean> task) {
        // Preparing the path already loaded is a no-op, so neither the retriever nor the task runs
        // again.
        if (player != null && path.equals(currentPath)) return;
        currentPath = path;
        try {
            // The old player is stopped and released before a new one replaces it, so only one
            // instance ever holds the media resources.
            if (player != null) {
                player.stop();
                player.release();
            }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (listener != null) listener.onPrepared();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (listener != null) listener.onCompletion();
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    if (listener != null) listener.onBufferingUpdate(percent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The retriever is given the path off the calling thread, and the task is started only
        // after setDataSource returns, so the task can grab frames from the new source.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    AudioPlayer.retriever.setDataSource(currentPath, new HashMap<String, String>());
                    task.execute(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static int getVideoWidth() {
        if (player != null) return player.getVideoWidth();
        else return 0;
    }

    public static int getVideoHeight() {
        if (player != null) return player.getVideoHeight();
        else return 0;
    }

    public static void play() {
        if (player != null && !player.isPlaying()) {
            player.start();
            handler.post(progressTicker);
        }
        // The listener hears onPlay even when there is no player or it was already playing; pause
        // does the same with onPause.
        if (listener != null) listener.onPlay();
    }

    public static void pause() {
        if (player != null && player.isPlaying()) player.pause();
        if (listener != null) listener.onPause();
    }

    public static synchronized void release() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            currentPath = null;
            // The listener is cleared too, so a new user must call setListener again after the
            // next prepare.
            listener = null;
        }
    }

    public static int getDurationSeconds() {
        // Truncates to whole seconds, e.g. 125,900 ms gives 125.
        return player.getDuration() / 1000;
    }

    /**
     * Callbacks relayed from the shared player: progress in whole seconds from the ticker,
     * buffering percent straight from MediaPlayer, and play or pause whenever those methods are
     * called.
     */
    public interface PlaybackListener {
        void onProgress(int seconds);

        void onCompletion();

        void onPrepared();

        void onBufferingUpdate(int percent);

        void onPlay();

        void onPause();
    }
}

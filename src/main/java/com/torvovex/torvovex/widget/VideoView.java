/*
 * Plays video on a TextureView driven by the static AudioPlayer, with a top bar, a bottom bar and
 * a tap mask that slides both bars in and out. Player callbacks update the seek bar in whole
 * seconds, the remaining-time label, the play toggle and the cover. User controls call back into
 * AudioPlayer. setFullscreen moves this view out of its parent into the activity's content,
 * rotated to landscape, and later puts it back, starting or pausing playback. Clicks on share and
 * support are forwarded to the listener given to setOnClickListener.
 */
package com.torvovex.torvovex.widget;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvovex.torvovex.api.AudioPlayer;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.www.R;

public class VideoView extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    public ImageView defaultCover;
    private View mask;
    private TextureView surfaceView;
    private View topBar;
    private TextView titleView;
    private ImageButton backButton;
    private ImageButton shareButton;
    private CheckBox supportCheck;
    private View bottomBar;
    private SeekBar progressBar;
    private TextView timeLabel;
    private CheckBox playCheck;
    private SeekBar volumeBar;
    private ImageView volumeIcon;

    /**
     * Parent saved on entering fullscreen and used to reinsert the view on exit.
     */
    private ViewGroup originalParent;
    private boolean fullscreen;
    private boolean controlsHidden;
    private OnClickListener clickListener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_video, this, true);
        mask = findViewById(R.id.activity_video_mask);
        mask.setOnClickListener(this);
        surfaceView = (TextureView) findViewById(R.id.activity_video_surfaceview);
        defaultCover = (ImageView) findViewById(R.id.activity_video_default);

        AudioPlayer.bindTextureView(surfaceView);
        AudioPlayer.setListener(new AudioPlayer.PlaybackListener() {
            @Override
            public void onPrepared() {
                int w = AudioPlayer.getVideoWidth();
                int h = AudioPlayer.getVideoHeight();
                // The scale fits the video as shown after the 90-degree fullscreen rotation. Its
                // height is matched to the screen width and its width to the screen height, and
                // the smaller ratio is taken. Example: a 1920x1080 video on a 1080x1920 screen
                // gives 1 and 1. The layout keeps the video's own size, and the scale is applied
                // as a view transform.
                float scaleX = AppUtils.screenWidth * 1.0f / h;
                float scaleY = AppUtils.screenHeight * 1.0f / w;
                float scale = Math.min(scaleX, scaleY);
                ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                params.width = w;
                params.height = h;
                surfaceView.setLayoutParams(params);
                surfaceView.setScaleX(scale);
                surfaceView.setScaleY(scale);
                // Starts playback automatically only when in fullscreen.
                if (fullscreen)
                    AudioPlayer.play();
            }

            @Override
            public void onBufferingUpdate(int progress) {
                // Buffering arrives as a percentage; with a 200-second maximum, 50 percent sets
                // the secondary progress to 100.
                progressBar.setSecondaryProgress((int) (progressBar.getMax() * progress * 0.01f));
            }

            @Override
            public void onCompletion() {
                // Rewinds and clears the play toggle; if it was checked, onCheckedChanged also
                // pauses the player.
                AudioPlayer.seekSeconds(0);
                progressBar.setProgress(0);
                playCheck.setChecked(false);
            }

            @Override
            public void onProgress(int seconds) {
                // Seek bar units are seconds, because onPlay sets its maximum to the duration in
                // seconds.
                progressBar.setProgress(seconds);
                setRemainTime(AudioPlayer.getDurationSeconds() - seconds);
            }

            @Override
            public void onPlay() {
                progressBar.setMax(AudioPlayer.getDurationSeconds());
                playCheck.setChecked(true);
                defaultCover.setVisibility(View.GONE);
            }

            @Override
            public void onPause() {
                playCheck.setChecked(false);
            }
        });

        topBar = findViewById(R.id.activity_video_top_bar);
        titleView = (TextView) topBar.findViewById(R.id.activity_video_title);
        backButton = (ImageButton) topBar.findViewById(R.id.activity_video_top_back);
        backButton.setOnClickListener(this);
        shareButton = (ImageButton) topBar.findViewById(R.id.activity_video_top_share);
        shareButton.setOnClickListener(this);
        supportCheck = (CheckBox) topBar.findViewById(R.id.activity_video_top_support);
        supportCheck.setOnClickListener(this);

        bottomBar = findViewById(R.id.activity_video_bottom_bar);
        progressBar = (SeekBar) bottomBar.findViewById(R.id.activity_video_seek_play);
        progressBar.setOnSeekBarChangeListener(this);
        timeLabel = (TextView) bottomBar.findViewById(R.id.activity_video_time);
        playCheck = (CheckBox) bottomBar.findViewById(R.id.activity_video_play);
        playCheck.setOnCheckedChangeListener(this);
        volumeBar = (SeekBar) bottomBar.findViewById(R.id.activity_video_seek_volume);
        volumeBar.setOnSeekBarChangeListener(this);
        volumeIcon = (ImageView) bottomBar.findViewById(R.id.activity_video_volume_icon);
    }

    /**
     * Returns the new hidden state.
     */
    private boolean toggleControls() {
        if (controlsHidden)
            return showControls();
        else
            return hideControls();
    }

    private boolean hideControls() {
        controlsHidden = true;
        // Each bar slides off by its own height, the top one upward and the bottom one downward;
        // showControls plays the reverse.
        ObjectAnimator.ofFloat(topBar, "translationY", 0, -topBar.getHeight()).start();
        ObjectAnimator.ofFloat(bottomBar, "translationY", 0, bottomBar.getHeight()).start();
        return controlsHidden;
    }

    private boolean showControls() {
        controlsHidden = false;
        ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight(), 0).start();
        ObjectAnimator.ofFloat(bottomBar, "translationY", bottomBar.getHeight(), 0).start();
        return controlsHidden;
    }

    private void setRemainTime(int seconds) {
        // Over an hour, the time shows as hh:mm:ss, e.g. 3725 gives 01:02:05; exactly 3600 uses
        // the minutes form and shows 60:00.
        if (seconds > 3600)
            timeLabel.setText(String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60));
        else
            timeLabel.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
    }

    public void setFullscreen(boolean flag, Activity activity) {
        fullscreen = flag;
        if (fullscreen) {
            // Entering fullscreen detaches the view and rotates it 90 degrees clockwise about its
            // top-left corner, which swings it left of the screen. Shifting it right by the screen
            // width brings it back into view. The layout size is screenHeight by screenWidth, so
            // the rotated view covers the portrait screen.
            originalParent = (ViewGroup) getParent();
            originalParent.removeView(this);
            setPivotX(0);
            setPivotY(0);
            setRotation(90);
            setTranslationX(AppUtils.screenWidth);
            activity.addContentView(this, new ViewGroup.LayoutParams(AppUtils.screenHeight, AppUtils.screenWidth));
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            mask.setVisibility(View.VISIBLE);
            AudioPlayer.play();
        } else {
            // Leaving fullscreen undoes the transform and re-adds the view as the first child of
            // the saved parent at full size. It then hides the bars and mask, drops the forwarded
            // click listener and pauses. This branch does not use the activity, so the back button
            // passes null.
            setTranslationX(0);
            setRotation(0);
            ((ViewGroup) getParent()).removeView(this);
            originalParent.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            mask.setVisibility(View.GONE);
            clickListener = null;
            AudioPlayer.pause();
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSupport(boolean flag) {
        supportCheck.setChecked(flag);
    }

    public boolean getSupport() {
        return supportCheck.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A change of the box, from a tap or from setChecked in the player callbacks, becomes play
        // or pause.
        if (isChecked)
            AudioPlayer.play();
        else
            AudioPlayer.pause();
    }

    @Override
    public void onClick(View v) {
        // Back and mask clicks are handled here and not forwarded. Share pauses playback and then
        // falls through, like other clicks such as support, to the stored listener.
        switch (v.getId()) {
            case R.id.activity_video_top_back:
                setFullscreen(false, null);
                return;
            case R.id.activity_video_mask:
                toggleControls();
                return;
            case R.id.activity_video_top_share:
                playCheck.setChecked(false);
                AudioPlayer.pause();
                break;
        }
        if (clickListener != null)
            clickListener.onClick(v);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == volumeBar) {
            // Volume values are divided by 100, e.g. 50 gives 0.5, and values below 2 show the
            // muted icon. Seek bar changes are ignored here, so dragging does not seek until
            // release.
            AudioPlayer.setVolume(progress / 100.0f);
            if (progress < 2)
                volumeIcon.setImageResource(R.mipmap.icon_volume_disable);
            else
                volumeIcon.setImageResource(R.mipmap.icon_volume);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks once, on release, to the seek bar's position in seconds.
        if (seekBar == progressBar) {
            AudioPlayer.seekSeconds(seekBar.getProgress());
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }
}

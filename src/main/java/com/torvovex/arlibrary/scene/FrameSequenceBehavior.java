package com.torvovex.arlibrary.scene;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.torvovex.arlibrary.asset.PathAsset;
import com.torvovex.arlibrary.resource.ResourceManager;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.render.ArTouchable;
import com.torvovex.arlibrary.vuforia.render.BaseTargetHandler;
import com.torvovex.arlibrary.vuforia.render.FramePlayer;
import com.torvovex.arlibrary.vuforia.render.GlUtils;
import com.torvovex.arlibrary.vuforia.render.PolygonHitTester;
import com.google.gson.annotations.SerializedName;
import com.vuforia.Matrix34F;
import com.vuforia.TrackableResult;

import java.util.ArrayList;

/**
 * Plays a frame sequence one image at a time through a FramePlayer. A tap on the target area
 * starts playback and any touch release stops it.
 */
public class FrameSequenceBehavior extends BaseTargetHandler implements ArTouchable {
	
	@SerializedName("changetype")
	private String changeType;
	
	@SerializedName("playorder")
	private String playOrder;
	
	protected transient FramePlayer player;
	private transient boolean frameShown;
	protected transient static float screenWidth, screenHeight;
	protected static float screenDensity;

	private transient boolean handMode;
	private transient boolean randomOrder;
	
	public FrameSequenceBehavior() {
		super();
	}
	
	@Override
	public void track(VuforiaManager arContext, TrackableResult result, boolean visible) {

		// Screen metrics are static and shared by every instance. Zero means they have not been
		// read yet.
		if(screenWidth == 0) {
			DisplayMetrics dm = arContext.activity.getResources().getDisplayMetrics();
			// Density relative to the default, e.g. densityDpi 320 / 160 = 2.0. It turns touch
			// sizes into pixels.
			screenDensity = dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}

		// Runs on the first sighting only. startType 0 starts playback without waiting for a
		// touch.
		if(!targetDetected && visible){
			targetDetected = true;
	        if(startType == 0){
				playing = true;
			}
		}
		
		// Stored even when not playing so onTouch can project against the latest pose.
		trackableResult = result;
		
		if(!playing){
			return;
		}
		
		if(player == null){
			player = new FramePlayer();
			player.init();
			onPlayerCreated();
		}

		// frameShown false means a frame must be loaded; otherwise wait for the player to finish
		// the loaded one.
		if(!frameShown) {
			advanceFrame();
		}
		else if(player.getStatus() == FramePlayer.State.REACHED_END) {
			handleSequenceEnd();
		}
	}
	
	protected void onPlayerCreated(){
		
	}
	
	private void advanceFrame() {
		// Random order gives a frame in [0, frameCount), e.g. 9999 % 7 = 3. Sequential order
		// starts from -1, so the first frame is 0.
		currentFrame = randomOrder ? ((int) (10000 * Math.random())) % frameSequence.frameCount : currentFrame + 1;

		// Past either end, playback stops and the player is released unless looping, which
		// restarts at loopStartFrame.
		if(currentFrame >= frameSequence.frameCount || currentFrame < 0) {
			if(!loop) {
				currentFrame = -1;
				playing = false;
				frameShown = false;
				if(player != null){
					player.stop();
					player.unload();
				}
				return;
			} else {
				currentFrame = loopStartFrame;
			}
		}

        // The frame number is padded to five digits, e.g. prefix "a", frame 12, extension "png"
        // gives "a_00012.png".
        PathAsset media = ResourceManager
                .getMedia(String.format("%s_%05d.%s", frameSequence.prefix, currentFrame, frameSequence.extension));

        player.unload();
        player.load(media.getPath(),
                FramePlayer.Trigger.ON_TEXTURE, true, 0);

        frameShown = true;
	}
	
	/**
	 * When looping, the loaded media is replayed. frameShown stays true, so advanceFrame is not
	 * reached again.
	 */
	private void handleSequenceEnd() {
		if(loop) {
			player.play(false, 0);
			frameShown = true;
		} else {
			playing = false;
			frameShown = false;
			if(player != null) {
				player.stop();
				player.unload();
			}
		}
	}

	@Override
	public boolean onScale(float scale_factor) {
		return false;
	}

	@Override
	public boolean onDrag(float dx, float dy) {
		return false;
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		// The rectangle takes priority over the polygon when both are set.
		if(touchHeight > 0 && touchWidth > 0){
			Matrix34F target = trackableResult.getPose();
            Matrix34F video = GlUtils.translatePose(target, offsetX, offsetY, offsetZ);
            PointF vxy = GlUtils.computeVideoOffset(video, screenWidth, screenHeight);

            // The rectangle is centred on the projected offset point, with touchWidth x
            // touchHeight scaled by density.
            RectF tr = new RectF(vxy.x - touchWidth / 2 * screenDensity, vxy.y - touchHeight / 2 * screenDensity,
                    vxy.x + touchWidth / 2 * screenDensity, vxy.y + touchHeight / 2 * screenDensity);

			// Only starts when idle. currentFrame -1 makes the next advance land on frame 0.
			if(tr.contains(e.getX(), e.getY()) && !playing){
				playing = true;
				currentFrame = -1;
				return consumeTouchEvent;
			}
		}
		else if(touchPolygon != null && touchPolygon.size() >= 9 && touchPolygon.size() % 3 == 0){
			ArrayList<PointF> poly = new ArrayList<PointF>();

			Matrix34F target = trackableResult.getPose();
			for(int i=0;i< touchPolygon.size(); i+=3){
		       Matrix34F video = GlUtils.translatePose(target, touchPolygon.get(i), touchPolygon.get(i+1), touchPolygon.get(i+2));
		       PointF vxy = GlUtils.computeVideoOffset(video, screenWidth, screenHeight);
		       poly.add(vxy);
			}
			
			PolygonHitTester pht = new PolygonHitTester(poly);
			if(pht.contains(e.getX(), e.getY()) && !playing){
				playing = true;
				currentFrame = -1;
				return consumeTouchEvent;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchRelease(MotionEvent e) {
        // A release anywhere stops playback. It returns false, so the release is never consumed.
        if(playing){
            frameShown = false;
            playing = false;
            if(player != null){
                player.stop();
                player.unload();
            }
        }
		return false;
	}

	@Override
	public void onLost() {
		targetDetected = false;
		playing = false;
		frameShown = false;
        // A single-frame sequence goes back to -1 so its frame loads again on the next detection.
        if(frameSequence != null && frameSequence.frameCount == 1) {
            currentFrame = -1;
        }
		if(player != null){
			player.stop();
			player.unload();
		}
	}

	@Override
	public Action start() {

		// Comparing against the literal means a null JSON value gives false.
		randomOrder = "random".equals(playOrder);
		handMode = "hand".equals(changeType);
		currentFrame = -1;

        return super.start();
	}
}

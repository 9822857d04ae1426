/*
 * Plays a numbered image sequence over a tracked target through a FramePlayer, loading one frame
 * image at a time. track drives playback: the first visible sighting enables the behavior, and
 * frames advance only while ended is true, which here means playing. ended is set by
 * beginTouchable 0 or by a touch inside the projected touch area. On each call track either loads
 * the next frame when none is shown or, once the player reports REACHED_END, lets
 * handleSequenceEnd choose the next step. onTouchRelease and reset stop and unload the player.
 */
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

public class FrameSequenceBehavior extends BaseTargetHandler implements ArTouchable {
	
	@SerializedName("changetype")
	private String changeType;
	
	@SerializedName("playorder")
	private String playOrder;
	
	protected transient FramePlayer player;
	private transient boolean frameShown;
	/**
	 * Static, so all instances share them; the first track call that finds screenWidth at 0 fills
	 * them from the display metrics.
	 */
	protected transient static float screenWidth, screenHeight;
	protected static float screenDensity;

	private transient boolean handMode;
	private transient boolean randomOrder;
	
	public FrameSequenceBehavior() {
		super();
	}
	
	@Override
	public void track(VuforiaManager arContext, TrackableResult result, boolean visible) {

		// Density is relative to 160 dpi, so a 480 dpi screen gives 3.0 for scaling touch areas.
		if(screenWidth == 0) {
			DisplayMetrics dm = arContext.activity.getResources().getDisplayMetrics();
			screenDensity = dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}

		// Runs on the first sighting only. beginTouchable 0 starts playback without waiting for a
		// touch.
		if(!enabled && visible){
			enabled = true;
	        if(beginTouchable == 0){
				ended = true;
			}
		}
		
		// Stored on every call, even while idle, so onTouch projects the touch area with the
		// latest pose.
		trackableResult = result;
		
		if(!ended){
			return;
		}
		
		// The player is created lazily when playback first runs and is then reused; unload frees
		// only the loaded frame.
		if(player == null){
			player = new FramePlayer();
			player.init();
			onPlayerCreated();
		}

		// frameShown false means no frame is loaded, so one is loaded now. Otherwise track waits
		// until the player reports the loaded frame is done.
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
		// Random order never leaves range, since 0.4237 gives 4237 % 12 = 1 with 12 frames.
		// Sequential order starts at -1 + 1 = 0 after a touch or activate.
		frame = randomOrder ? ((int) (10000 * Math.random())) % textureList.frameCount : frame + 1;

		// Past either end, playback stops and the player is released unless looping, which
		// restarts at loopStartIndex.
		if(frame >= textureList.frameCount || frame < 0) {
			if(!loop) {
				frame = -1;
				ended = false;
				frameShown = false;
				if(player != null){
					player.stop();
					player.unload();
				}
				return;
			} else {
				frame = loopStartIndex;
			}
		}

        // With prefix "anim", frame 7 and suffix "png" the name is "anim_00007.png".
        PathAsset media = ResourceManager
                .getMedia(String.format("%s_%05d.%s", textureList.namePrefix, frame, textureList.nameSuffix));

        // The previous frame is unloaded first, so only one frame is held at a time.
        player.unload();
        player.load(media.getPath(),
                FramePlayer.Trigger.ON_TEXTURE, true, 0);

        frameShown = true;
	}
	
	/**
	 * A looping single frame is replayed. Otherwise the next frame is loaded while one remains in
	 * order, and when looping advanceFrame goes on at random or from loopStartIndex; else playback
	 * stops.
	 */
	private void handleSequenceEnd() {
		if(textureList.frameCount == 1 && loop) {
			player.play(false, 0);
			frameShown = true;
		} else if(loop || (!randomOrder && frame + 1 < textureList.frameCount)) {
			advanceFrame();
		} else {
			ended = false;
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
		// A rectangle area wins whenever both sizes are positive; the polygon is used only
		// otherwise.
		if(touchAreaHeight > 0 && touchAreaWidth > 0){
			Matrix34F target = trackableResult.getPose();
            Matrix34F video = GlUtils.translatePose(target, touchOffsetX, touchOffsetY, touchOffsetZ);
            PointF vxy = GlUtils.computeVideoOffset(video, screenWidth, screenHeight);

            // The rectangle is centred on the projected offset point, with touchAreaWidth x
            // touchAreaHeight scaled by density.
            RectF tr = new RectF(vxy.x - touchAreaWidth / 2 * screenDensity, vxy.y - touchAreaHeight / 2 * screenDensity,
                    vxy.x + touchAreaWidth / 2 * screenDensity, vxy.y + touchAreaHeight / 2 * screenDensity);

			// Only starts when idle. frame -1 makes the next advance land on frame 0.
			if(tr.contains(e.getX(), e.getY()) && !ended){
				ended = true;
				frame = -1;
				return eventTrans;
			}
		}
		else if(touchAreaPoints != null && touchAreaPoints.size() >= 9 && touchAreaPoints.size() % 3 == 0){
			ArrayList<PointF> poly = new ArrayList<PointF>();

			Matrix34F target = trackableResult.getPose();
			for(int i=0;i< touchAreaPoints.size(); i+=3){
		       Matrix34F video = GlUtils.translatePose(target, touchAreaPoints.get(i), touchAreaPoints.get(i+1), touchAreaPoints.get(i+2));
		       PointF vxy = GlUtils.computeVideoOffset(video, screenWidth, screenHeight);
		       poly.add(vxy);
			}
			
			PolygonHitTester pht = new PolygonHitTester(poly);
			// A touch only starts playback when it is idle, so tapping during playback does not
			// restart it.
			if(pht.containsPoint(e.getX(), e.getY()) && !ended){
				ended = true;
				frame = -1;
				return eventTrans;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchRelease(MotionEvent e) {
        // Any release while playing stops playback wherever it lands, and false leaves the release
        // unconsumed.
        if(ended){
            frameShown = false;
            ended = false;
            if(player != null){
                player.stop();
                player.unload();
            }
        }
		return false;
	}

	@Override
	public void reset() {
		// Clearing enabled lets the next visible sighting run the first-sighting branch again.
		// Only a single-frame sequence goes back to frame -1; others keep their position, so
		// playback started without a touch resumes after it.
		enabled = false;
		ended = false;
		frameShown = false;
        if(textureList != null && textureList.frameCount == 1) {
            frame = -1;
        }
		if(player != null){
			player.stop();
			player.unload();
		}
	}

	@Override
	public Action activate() {

		// Any playOrder other than "random", including null, means sequential. frame -1 makes the
		// first advance show frame 0.
		randomOrder = "random".equals(playOrder);
		handMode = "hand".equals(changeType);
		frame = -1;

        return super.activate();
	}
}

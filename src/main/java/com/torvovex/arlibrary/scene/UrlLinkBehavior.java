/*
 * Shows the frame sequence on a target and opens a web link when its touch area is tapped while
 * playback runs. track stores the VuforiaManager on every call so openUrl can start an ACTION_VIEW
 * intent from its activity. onTouch projects the touch area the same way as FrameSequenceBehavior,
 * as a density-scaled rectangle or a polygon of x,y,z triples. Unlike there, a hit here requires
 * ended to be true, meaning playback is running, rather than idle.
 */
package com.torvovex.arlibrary.scene;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.render.GlUtils;
import com.torvovex.arlibrary.vuforia.render.PolygonHitTester;
import com.google.gson.annotations.SerializedName;
import com.vuforia.Matrix34F;
import com.vuforia.TrackableResult;

import java.util.ArrayList;

public class UrlLinkBehavior extends VideoFrameRenderer {
	
	@SerializedName("url")
	private String url = "";
	
	/**
	 * Written on each track call and read by openUrl to reach the activity.
	 */
	protected transient VuforiaManager arContext;
	
	@Override
	public Action activate() {
		Action s = super.activate();
		// Forced after super.activate(), so whatever the JSON set for beginTouchable and stopTouchable is
		// overridden.
		beginTouchable = 0;
		stopTouchable = 0;
		return s;
	}
	
	@Override
	public void track(VuforiaManager arContext, TrackableResult result, boolean visible) {
		this.arContext = arContext;
		super.track(arContext, result, visible);
	}
	
	protected void openUrl(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setData(Uri.parse(url));  
		try {
			arContext.activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// An empty url, or one without a scheme, has no app to open it.
			e.printStackTrace();
		}
	}

    @Override
	public boolean onTouch(MotionEvent e) {
        // The rectangle is used whenever both sizes are positive; the polygon only otherwise.
        if(touchAreaHeight > 0 && touchAreaWidth > 0) {
            Matrix34F target = trackableResult.getPose();
            Matrix34F video = GlUtils.translatePose(target, touchOffsetX, touchOffsetY,
                    touchOffsetZ);
            PointF vxy = GlUtils.computeVideoOffset(video, screenWidth, screenHeight);

            RectF tr = new RectF(vxy.x - touchAreaWidth / 2 * screenDensity, vxy.y - touchAreaHeight / 2 * screenDensity, vxy.x
                    + touchAreaWidth / 2 * screenDensity, vxy.y + touchAreaHeight / 2 * screenDensity);

            // A hit opens the url, and eventTrans decides whether the group stops passing the
            // event on.
            if(tr.contains(e.getX(), e.getY()) && ended) {
                openUrl(url);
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
			if(pht.containsPoint(e.getX(), e.getY()) && ended){
				openUrl(url);
				return eventTrans;
			}
		}
		return false;
	}

	/**
	 * Playback starts without a touch, and taps open the url while it plays.
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * Always true regardless of the pose, so a BehaviorGroup holding this behavior reports true
	 * from isTracked too.
	 */
	@Override
	public boolean isTracked() {
		return true;
	}
}

package com.torvovex.arlibrary.scene;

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

/**
 * Opens url when the visible content is tapped during playback.
 */
public class UrlLinkBehavior extends VideoFrameRenderer {
	
	@SerializedName("url")
	private String url = "";
	
	protected transient VuforiaManager arContext;
	
	@Override
	public Action start() {
		Action s = super.start();
		// Forced after super.start(), so whatever the JSON set for startType and endType is
		// overridden.
		startType = 0;
		endType = 0;
		return s;
	}
	
	@Override
	public void track(VuforiaManager arContext, TrackableResult result, boolean visible) {
		// Kept so openUrl can reach the activity. Before the first track() call it is null.
		this.arContext = arContext;
		super.track(arContext, result, visible);
	}
	
	protected void openUrl(String url){
		// ACTION_VIEW lets the system choose the app that handles the url.
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setData(Uri.parse(url));  
		arContext.activity.startActivity(intent);
	}

    @Override
	public boolean onTouch(MotionEvent e) {
        if(touchHeight > 0 && touchWidth > 0) {
            Matrix34F target = trackableResult.getPose();
            Matrix34F video = GlUtils.translatePose(target, offsetX, offsetY,
                    offsetZ);
            PointF vxy = GlUtils.computeVideoOffset(video, screenWidth, screenHeight);

            RectF tr = new RectF(vxy.x - touchWidth / 2 * screenDensity, vxy.y - touchHeight / 2 * screenDensity, vxy.x
                    + touchWidth / 2 * screenDensity, vxy.y + touchHeight / 2 * screenDensity);

            // Taps only open the url while playing.
            if(tr.contains(e.getX(), e.getY()) && playing) {
                openUrl(url);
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
			if(pht.contains(e.getX(), e.getY()) && playing){
				openUrl(url);
				return consumeTouchEvent;
			}
		}
		return false;
	}

	@Override
	public boolean consumesTouch() {
		return true;
	}
}

/*
 * Runs a Vuforia image-target AR session as an Activity. onCreate reads the license, cloud keys
 * and scan type from the intent, then hands itself to a VuforiaManager as the ArCallback; the
 * ArCallback overrides set up and tear down the object tracker and either a local dataset or, when
 * scanType is 2, cloud recognition through the TargetFinder. onInitDone builds the GL view and a
 * TrackingRenderer that shares the targets list and nodeMap with this class. Touches are sorted
 * into taps, one-finger drags and two-finger pinches and passed to the renderer's trackables.
 */
package com.torvovex.arlibrary.vuforia.target;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvovex.arlibrary.vuforia.ArCallback;
import com.torvovex.arlibrary.vuforia.VuforiaException;
import com.torvovex.arlibrary.vuforia.VuforiaManager;
import com.torvovex.arlibrary.vuforia.render.Action;
import com.torvovex.arlibrary.vuforia.render.ArGlView;
import com.torvovex.arlibrary.vuforia.render.ArTouchable;
import com.torvovex.arlibrary.vuforia.tracking.TrackingRenderer;
import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.TargetFinder;
import com.vuforia.TargetSearchResult;
import com.vuforia.Trackable;
import com.vuforia.TrackableResult;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageTargets extends Activity implements ArCallback {

	private VuforiaManager arSession;

	private String datasetPath;

	private ArGlView glView;
	private TrackingRenderer renderer;

	/**
	 * The renderer reads this map as namedTrackables, so it holds the same object, not a copy;
	 * setNodeMap replaces it only with a non-null map.
	 */
	private Map<String, Action> nodeMap = new HashMap<>();
	private ArrayList<TargetOrientation> targets;

	private SensorManager sensorManager;
	private DataSet dataSet;
	/**
	 * 2 selects cloud recognition; any other value loads the local dataset at datasetPath.
	 */
	private int scanType = 0;
	private String accessKey;
	private String secretKey;
	/**
	 * Tap and pinch state kept between MotionEvents: touchActive stays true only while a
	 * single-finger touch has neither dragged nor gained a second pointer.
	 */
	private boolean touchActive;
	private boolean pinching;
	private float lastX;
	private float lastY;
	private float pinchBaseDistance;

	/**
	 * A tap first releases every persistent trackable, empties that list and consumes the event,
	 * so active trackables see nothing. Only when none are persistent is the event offered to each
	 * active ArTouchable in list order. Tracked ones are kept as persistent for the next tap, and
	 * the first that reports it handled the event ends the loop.
	 */
	private boolean handleTouch(final MotionEvent event) {
		boolean handled = false;

		List<Action> persistent = renderer.getPersistentTrackables();
		synchronized (persistent) {
			if (persistent.size() > 0) {
				Iterator<Action> iter = persistent.iterator();
				while (iter.hasNext()) {
					final ArTouchable p = (ArTouchable) iter.next();
					p.onTouchRelease(event);
					iter.remove();
				}
				return true;
			}
		}
		List<Action> trackables = renderer.getActiveTrackables();
		synchronized (trackables) {
			for (final Action trackable : trackables) {
				if (trackable.isActive() && trackable instanceof ArTouchable) {
					handled = ((ArTouchable) trackable).onTouch(event);
					if (trackable.isTracked() && trackable.isAnyTracked()) {
						if (!persistent.contains(trackable)) {
							persistent.add(trackable);
						}
					}
					if (handled)
						return true;
				}
			}
		}

		// reset the camera focus mode
		CameraDevice.getInstance().setFocusMode(2);

		return false;
	}

	private boolean dragScene(final MotionEvent event, final float x, final float y) {
		renderer.dispatchDrag(x, y);
		return false;
	}

	/**
	 * Reuses the dataSet field if one exists, otherwise creates it. A null path skips loading, so
	 * the existing or empty dataset is still activated, and the result is whatever activateDataSet
	 * returns.
	 */
	private boolean loadDataSet(String datasetPath) {
		// Get the object tracker:
		ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance()
			.getTracker(ObjectTracker.getClassType());
		if (objectTracker == null) {
			return false;
		}
		if (dataSet == null) {
			dataSet = objectTracker.createDataSet();
		}
		if (dataSet == null) {
			return false;
		}

		if (datasetPath != null && !dataSet.load(datasetPath, 2)) {
			return false;
		}

		return objectTracker.activateDataSet(dataSet);
	}

	/**
	 * The renderer takes the current targets and nodeMap references; later calls to setTargets or
	 * setNodeMap update it directly.
	 */
	private void setupGlView() {
		boolean translucent = Vuforia.requiresAlpha();
		this.glView = new ArGlView(this);
		this.glView.init(translucent, 16, 0);

		renderer = new TrackingRenderer(this, arSession);
		renderer.imageTargets = targets;
		renderer.namedTrackables = nodeMap;
		glView.setRenderer(renderer);

		sensorManager.registerListener(renderer, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * The renderer is null until onInitDone succeeds, and onPause or onDestroy can run before
	 * that.
	 */
	private void clearPendingTouches() {
		if ( renderer == null )
			return;
		// clear out anything that is pending from touches
		final List<Action> trackables = renderer.getActiveTrackables();
		synchronized (trackables) {
			final Iterator<Action> p = trackables.iterator();
			while (p.hasNext()) {
				p.next().deactivate();
				p.remove();
			}
		}
	}

	public void setScanType(int type) {
		scanType = type;
	}

	public void stopRecording(TrackingRenderer.RecordingListener listener) {
		renderer.setListener(listener);
		renderer.stopRecording();
	}

	public void requestScreenshot(TrackingRenderer.ScreenshotCallback callback) {
		renderer.requestScreenshot(callback);
	}

	/**
	 * Called with a null exception on success; any other value leaves the activity with no GL view
	 * or renderer. A camera start failure is only logged, and the view stays attached.
	 */
	@Override
	public void onInitDone(VuforiaException e) {
		if (e == null) {
			setupGlView();
			renderer.enabled = true;
			ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			addContentView(glView, param);
			try {
				arSession.startCamera(0);
				CameraDevice.getInstance().setFocusMode(2);
			} catch (VuforiaException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Does work only in cloud mode. Search results with a tracking rating above zero are enabled
	 * for tracking. The name of the first trackable result is then reported, so onTargetDetected
	 * runs on each state update while something is tracked.
	 */
	@Override
	public void onStateUpdated(State state) {
		if (scanType == 2) { // cloud recognition
			ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
			TargetFinder finder = objectTracker.getTargetFinder();

			int resultState = finder.updateSearchResults();
			if (resultState == TargetFinder.UPDATE_RESULTS_AVAILABLE) {
				int numResults = finder.getResultCount();
				for (int i = 0; i < numResults; i++) {
					TargetSearchResult result = finder.getResult(i);
					if (result.getTrackingRating() > 0) {
						finder.enableTracking(result);
					}
				}
			}
			if (state.getNumTrackableResults() > 0) {
				TrackableResult result = state.getTrackableResult(0);
				Trackable trackable = result.getTrackable();
				String trackableName = trackable.getName();

				onTargetDetected(trackableName);
			}
		}
	}

	public void setDatasetPath(String datasetPath) {
		this.datasetPath = datasetPath;
	}

	/**
	 * If the renderer exists it gets the same list object, so later changes to the list reach it
	 * too.
	 */
	public void setTargets(ArrayList<TargetOrientation> targets) {
		this.targets = targets;
		if (renderer != null)
			renderer.imageTargets = targets;
	}

	public void setNodeMap(Map<String, Action> nodeMap) {
		if ( nodeMap != null ) {
			this.nodeMap = nodeMap;
			if (renderer != null)
				renderer.namedTrackables = nodeMap;
		}
	}

	/**
	 * A null tracker from initTracker means it was not created, and the method reports false.
	 */
	@Override
	public boolean initTracker() {
		if (TrackerManager.getInstance().initTracker(ObjectTracker.getClassType()) == null) {
			Log.e("ARDemo", "Tracker not initialized. Tracker already initialized or the camera is already started");
			return false;
		} else {
			Log.i("ARDemo", "Tracker successfully initialized");
			return true;
		}
	}

	public void switchCamera(int cameraDirection) {
		try {
			arSession.stopCamera();
			arSession.startCamera(cameraDirection);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void onTargetDetected(String name) {

	}

	/**
	 * In cloud mode the keys come from the intent. When startInit returns false the wait is
	 * skipped but the init state is still read, so the result depends only on that state. In every
	 * other mode the local dataset is loaded.
	 */
	@Override
	public boolean initTargetFinder() {
		if (scanType == 2) { // cloud recognition
			ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
			if ( objectTracker == null )
				return false;
			TargetFinder targetFinder = objectTracker.getTargetFinder();
			if ( targetFinder == null )
				return false;
			if (targetFinder.startInit(accessKey, secretKey)) {
				targetFinder.waitUntilInitFinished();
			}
			int resultCode = targetFinder.getInitState();
			return resultCode == TargetFinder.INIT_SUCCESS;
		}
		// otherwise load the local dataset
		return loadDataSet(datasetPath);
	}

	/**
	 * The tracker is started before the finder is checked, so a false return in cloud mode leaves
	 * the tracker running without recognition.
	 */
	@Override
	public boolean startTracker() {
		// Start the tracker:
		ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
		if ( objectTracker == null )
			return false;
		objectTracker.start();
		Vuforia.setHint(0L, 5);

		if (scanType == 2) { // cloud recognition
			TargetFinder targetFinder = objectTracker.getTargetFinder();
			if ( targetFinder == null )
				return false;
			targetFinder.startRecognition();
		}

		return true;
	}

	/**
	 * The unload result is ignored. Because unloadDataSet clears dataSet only when it was active,
	 * loadDataSet then either creates a fresh dataset or reuses the inactive one.
	 */
	public boolean switchDataSet(String newDataSetPath) {
		unloadDataSet();
		return loadDataSet(newDataSetPath);
	}

	public void startRecording(String path) {
		renderer.startRecording(path);
	}

	@Override
	public boolean stopTracker() {
		// Stop the object tracker
		Tracker objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
		if ( objectTracker == null )
			return false;
		objectTracker.stop();

		return true;
	}

	/**
	 * Acts only on an active dataset. If it is the tracker's active one and deactivation fails,
	 * destroy is not tried. Otherwise it is destroyed, and the field is cleared either way, so the
	 * next load creates a new one.
	 */
	@Override
	public boolean unloadDataSet() {
		// Get the object tracker:
		ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
		if ( objectTracker == null )
			return false;

		boolean result = true;

		// Destroy the current dataset:
		if (dataSet != null && dataSet.isActive()) {
			if (objectTracker.getActiveDataSet().equals(dataSet)
				&& !objectTracker.deactivateDataSet(dataSet)) {
				result = false;
			} else if (!objectTracker.destroyDataSet(dataSet)) {
				result = false;
			}

			dataSet = null;
		}

		return result;
	}

	@Override
	public boolean deinitTracker() {
		TrackerManager tManager = TrackerManager.getInstance();
		return tManager.deinitTracker(ObjectTracker.getClassType());
	}

	protected void onConfigure() {

	}

	/**
	 * Clears the renderer's trackables, then reloads the dataset or re-inits the finder depending
	 * on the scan type. Every step's result is ignored and true is always returned. Outside cloud
	 * mode the finder is cleared and stopped.
	 */
	public boolean resetTracking() {
		if (renderer != null)
			renderer.clearTrackables();

		unloadDataSet();
		initTargetFinder();

		ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
		if ( objectTracker != null ) {
			TargetFinder targetFinder = objectTracker.getTargetFinder();
			if ( targetFinder != null ) {
				if (scanType == 2) {
					targetFinder.startRecognition(); // restart recognition
				} else {
					targetFinder.clearTrackables();
					targetFinder.stop();
				}
			}
		}
		return true;
	}

	/**
	 * Returns true whenever the tracker exists, even when nothing was stopped because the finder
	 * is null or the mode is not cloud.
	 */
	public boolean stopTargetFinder() {
		ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
		if ( objectTracker == null )
			return false;

		TargetFinder targetFinder = objectTracker.getTargetFinder();
		if ( targetFinder != null && scanType == 2 ) {
			targetFinder.stop();
		}
		return true;
	}

	/**
	 * Mirrors stopTargetFinder: true whenever the tracker exists, and recognition restarts only in
	 * cloud mode.
	 */
	public boolean startTargetFinder() {
		ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
		if ( objectTracker == null )
			return false;

		TargetFinder targetFinder = objectTracker.getTargetFinder();
		if ( targetFinder != null && scanType == 2 ) {
			targetFinder.startRecognition();
		}
		return true;
	}

	public void stopRecording() {
		this.renderer.stopRecording();
	}

	/**
	 * onConfigure runs before the intent is read. The scanType extra, which defaults to 0,
	 * overwrites any value set earlier through setScanType.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onConfigure();
		String licenseKey = getIntent().getStringExtra("license");
		accessKey = getIntent().getStringExtra("accessKey");
		secretKey = getIntent().getStringExtra("secretKey");
		scanType = getIntent().getIntExtra("scanType", 0);

		arSession = new VuforiaManager(this);
		if ( licenseKey != null )
			arSession.setLicenseKey(licenseKey);

		arSession.initialize(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * The session is shut down before the pending trackables are deactivated.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			arSession.shutdown();
		} catch (VuforiaException e) {
			e.printStackTrace();
		}
		clearPendingTouches();
		System.gc();
	}

	/**
	 * The view is hidden before it is paused, and the gravity listener registered for the renderer
	 * is removed to match onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (glView != null) {
			glView.setVisibility(View.INVISIBLE);
			glView.onPause();
		}

		try {
			arSession.pause();
		} catch (VuforiaException e) {
			e.printStackTrace();
		}
		clearPendingTouches();
		sensorManager.unregisterListener(renderer);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			arSession.resume();
		} catch (VuforiaException e) {
			e.printStackTrace();
		}

		//  resume opengl view
		if (glView != null) {
			glView.setVisibility(View.VISIBLE);
			glView.onResume();
		}
		sensorManager.registerListener(renderer, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Drags use raw screen coordinates, while pinch distance uses pointer coordinates relative to
	 * the view. Every event except a handled tap also goes to the superclass.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final float x = event.getRawX();
		final float y = event.getRawY();
		float newDist;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchActive = true;
				lastX = event.getRawX();
				lastY = event.getRawY();
				break;
			// A second pointer cancels the tap. The base distance is set only when exactly two
			// pointers are down.
			case MotionEvent.ACTION_POINTER_DOWN:
				touchActive = false;
				if (event.getPointerCount() == 2) {
					final float dx = event.getX(0) - event.getX(1);
					final float dy = event.getY(0) - event.getY(1);
					pinchBaseDistance = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
					pinching = true;
				}
				break;
			// A tap is handled only if the touch neither dragged nor pinched; pinching is reset
			// here for the next gesture.
			case MotionEvent.ACTION_UP:
				pinching = false;
				if (touchActive == true) {
					if (handleTouch(event) == true)
						return true;
				}
				break;
			// The scale is the ratio to the base distance: a base of 200 px and a current 300 px
			// give 1.5.
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 2) {
					final float dx = event.getX(0) - event.getX(1);
					final float dy = event.getY(0) - event.getY(1);
					newDist = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
					final float percent = newDist / pinchBaseDistance;
					renderer.dispatchScale(percent);
					break;
				}
				// A single finger left over after a pinch does not drag until the next
				// ACTION_DOWN.
				if (pinching)
					break;
				final float dx = x - lastX;
				final float dy = y - lastY;
				// Moves of 10 px or less on both axes are ignored, and the reference point
				// advances only when a drag is sent. For example, lastX 100 and x 115 give a dx of
				// 15, so a drag is sent and lastX becomes 115.
				if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
					touchActive = false;
					dragScene(event, dx, dy);
					lastX = x;
					lastY = y;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}
}

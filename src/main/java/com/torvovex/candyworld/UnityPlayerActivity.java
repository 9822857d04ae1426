/*
 * Hosts a Unity player full screen inside an Android activity and bridges it with the rest of the
 * app. The player is created in onCreate with a loading layout laid over it, and that layout stays
 * until launchUnity hides it. Lifecycle, focus, memory and input events are forwarded to the
 * player. Messages go the other way through UnitySendMessage: one stored from a new intent and
 * sent on resume, one carrying a picked image's cached JPEG path, and a home reload triggered by
 * Counter events from the EventBus, which is registered in onCreate and unregistered in onDestroy.
 * The remaining public methods open other activities, pick images or finish this one.
 */
package com.torvovex.candyworld;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.candyworld.activity.ChatActivity;
import com.torvovex.candyworld.activity.MapActivity;
import com.torvovex.candyworld.activity.MessageActivity;
import com.torvovex.candyworld.activity.NearActivity;
import com.torvovex.candyworld.activity.PreviewActivity;
import com.torvovex.candyworld.activity.TaskListActivity;
import com.torvovex.candyworld.activity.TaskPreviewActivity;
import com.torvovex.candyworld.event.Counter;
import com.torvovex.candyworld.manager.SocketManager;
import com.torvovex.www.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UnityPlayerActivity extends Activity {
	
	protected UnityPlayer mUnityPlayer;

	private View mLoadingView;
	
	private String mTarget;
	private String mFunction;
	private String mArgument;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // The player becomes the whole content view and takes focus so that key events reach it.
        mUnityPlayer = new CandyUnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        
        // The loading layout is added as a child of the player and drawn over the Unity surface
        // until launchUnity sets it to GONE.
        mLoadingView = LayoutInflater.from(this).inflate(R.layout.activity_cw_loading, null);
        mUnityPlayer.addView(mLoadingView);
        
        // Registration lets onSocketEvent receive Counter events. onDestroy undoes it, and the two
        // calls must stay paired or the bus keeps a reference to a destroyed activity.
        EventBus.getDefault().register(this);
        // The push service that posts those Counter events.
        startService(new Intent(this, SocketManager.class));
    }
	
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
        mUnityPlayer.quit();
        super.onDestroy();
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return this newest intent. The three extras are only stored
		// here, and the onResume that follows when the activity returns to the front forwards them
		// to Unity once.
		setIntent(intent);
		mTarget = intent.getStringExtra("target");
		mFunction = intent.getStringExtra("function");
		mArgument = intent.getStringExtra("argument");
	}

	protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }
	
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        
        // Only the target decides whether a message is pending; function and argument are passed
        // as stored, even when null. Clearing them afterwards means a later resume without a new
        // intent sends nothing.
        if (null != mTarget) {
        	UnityPlayer.UnitySendMessage(mTarget, mFunction, mArgument);
        	
        	mTarget = null;
        	mFunction = null;
        	mArgument = null;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    
    public void onTrimMemory (int level) {
    	super.onTrimMemory(level);
    	
    	// Only the critical running level is forwarded; milder trim levels leave the player alone.
    	if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
    		mUnityPlayer.lowMemory();
    	}
    }
    
    public void onLowMemory() {
    	super.onLowMemory();
    	mUnityPlayer.lowMemory();
    }
    
    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
    public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }
    
    // Multiple-key events go straight to UnityPlayer
    public boolean dispatchKeyEvent(KeyEvent event)	{
    	// ACTION_MULTIPLE events go straight to the player. Any other key event takes the normal
    	// dispatch path, which ends in onKeyDown or onKeyUp above when no view consumes it.
    	if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
    		return mUnityPlayer.injectEvent(event);
    	}
    	return super.dispatchKeyEvent(event);
    }
    
	public String getHost() {
		// Returns the torvovex.api system property, or the built-in default host when that
		// property is unset.
		return System.getProperty("torvovex.api", "https://api.example");
	}
	
	public String getUDID() {
		return AppUtils.udid;
	}
	
	public void savePhoto() {
		
	}
	
	public void selectPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// Request code 0 marks this pick, and onActivityResult sends its result to the UI Add
		// Layer object.
		startActivityForResult(intent, 0);
	}
	
	public void selectTaskPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// Request code 1 sends the result to the UI DoTask Layer object instead.
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data intent ends here, and no message goes to Unity.
		if (null != data) {
			Bitmap bitmap = null;
			Uri originalUri = data.getData();
			
			// A content URI is decoded through the media store, and a failure leaves bitmap null.
			// Without a URI, a bitmap in the data extra is used if one is present.
			if(originalUri != null) {
				try {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri);
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				Bundle extras = data.getExtras();
				if (extras != null)
				{
		            bitmap = (Bitmap)extras.get("data");
				}
			}
			
			if (null != bitmap) {
	            try {
	            	// Every pick writes the same image.jpg in the cache directory and replaces the
	            	// previous file, so Unity always receives the same path with new content.
	            	File file = new File(CacheUtils.cacheDir, "image.jpg");
					try (FileOutputStream fos = new FileOutputStream(file)) {
						bitmap.compress(CompressFormat.JPEG, 80, fos);
						fos.flush();
					}

		            // Request code 0 selects UI Add Layer and any other code selects UI DoTask
		            // Layer; for example, selectTaskPhoto's code 1 gives UI DoTask Layer. An
		            // exception while writing is printed, and then no message is sent.
		            String target = (0 == requestCode) ? "UI Add Layer" : "UI DoTask Layer";
		            UnityPlayer.UnitySendMessage(target, "DidImagePicked", file.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void switchToMessageView() {
		Intent intent = new Intent();
    	intent.setClass(this, MessageActivity.class);
    	startActivity(intent);
    	// Each navigation method below starts its activity and then sets push animations; the two
    	// preview methods use present_in with none instead.
    	overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void switchToTaskView() {
		Intent intent = new Intent();
    	intent.setClass(this, TaskListActivity.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void switchToMapView() {
		Intent intent = new Intent();
    	intent.setClass(this, MapActivity.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void switchToChatView(String petId, String petNickname) {
		Intent intent = new Intent();
    	intent.setClass(this, ChatActivity.class);
    	
    	intent.putExtra("nickname", petNickname);
    	intent.putExtra("petId", petId);
    	
    	startActivity(intent);
    	overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void switchToInfoView(String petId) {
		Intent intent = new Intent();
    	intent.setClass(this, NearActivity.class);
    	intent.putExtra("petId", petId);
    	startActivity(intent);
    	overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void switchToPreviewView(String path, boolean isPhoto) {
		Intent intent = new Intent();
    	intent.setClass(this, PreviewActivity.class);
    	intent.putExtra("path", path);
    	intent.putExtra("isPhoto", isPhoto);
    	startActivity(intent);
    	overridePendingTransition(R.anim.present_in, R.anim.none);
	}

	public void switchToTaskPreviewView(String path, String taskId, boolean isPhoto) {
		Intent intent = new Intent();
    	intent.setClass(this, TaskPreviewActivity.class);
    	intent.putExtra("path", path);
    	intent.putExtra("taskId", taskId);
    	intent.putExtra("isPhoto", isPhoto);
    	startActivity(intent);
    	overridePendingTransition(R.anim.present_in, R.anim.none);
	}
	
	public void exitUnity() {
		// Sets the pop animations as the transition and finishes the activity; onDestroy then
		// quits the player.
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
		finish();
	}
	
	public void launchUnity() {
		// Hides the loading overlay on the first call. Clearing the field makes every later call
		// do nothing.
		if (null != mLoadingView) {
			mLoadingView.setVisibility(View.GONE);
			mLoadingView = null;
		}
	}

	/**
	 * Runs on the main thread. A counter value of 3 or more asks the UI Home Layer object to
	 * reload with argument 1; for example, 2 does nothing and 5 reloads.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Counter counter) {
		int number = counter.getValue();
		if (number >= 3) {
			UnityPlayer.UnitySendMessage("UI Home Layer", "Reload", "1");
		}
    }
}

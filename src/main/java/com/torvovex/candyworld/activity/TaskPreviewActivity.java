/*
 * Previews a captured photo or video for a task and submits it with an optional message through
 * CandyWorldApi.submitFinishTask. While a submission runs, the submitting flag blocks repeat taps
 * and tipView stays visible, which also makes back presses do nothing. Both are reset in onFinish.
 * On an OK response the Unity player activity is opened with a request to show a layer, and this
 * screen finishes; otherwise a toast reports the failure.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.candyworld.UnityPlayerActivity;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.www.R;

import java.io.File;

public class TaskPreviewActivity extends BaseActivity implements View.OnClickListener {
	private String taskId, path;
	/**
	 * submitting is true from the submit tap until the request's onFinish.
	 */
	private boolean isPhoto, submitting;
	private ImageView imageView;
	private VideoView videoView;
	private View tipView;
	private EditText inputView;
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the tip view shows, which is during a submission.
		if (tipView.getVisibility() != View.GONE) {
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.none, R.anim.dismess_out);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.navigation_left_image_button:
				finish();
				overridePendingTransition(R.anim.none, R.anim.dismess_out);
				break;
				
			case R.id.navigation_right_image_button:
				// A second tap while a submission is pending does nothing.
				if (submitting) {
					return;
				}
				
				submitting = true;
				tipView.setVisibility(View.VISIBLE);
				
				Editable editable = inputView.getText();
				// A null Editable is sent as an empty message.
				String message = editable != null ? editable.toString() : "";
				
				CandyWorldApi.submitFinishTask(taskId, message, path, isPhoto, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

					@Override
					public void onSuccess(int status, BaseResponse result) {
						if (result.isOk()) {
							Intent intent = new Intent();
							intent.setClass(TaskPreviewActivity.this, UnityPlayerActivity.class);
							// The extras name a target, a function and an argument string for
							// UnityPlayerActivity; the argument is JSON-like but uses single
							// quotes.
							intent.putExtra("target", "LayerManager");
				            intent.putExtra("function", "ShowLayer");
				            intent.putExtra("argument", "{'animation':false,'layerId':2, 'data':''}");
							startActivity(intent);
							overridePendingTransition(R.anim.none, R.anim.dismess_out);
							// This screen finishes after starting the player, so back from the
							// player does not return to it.
							finish();
						} else {
							Toast.makeText(TaskPreviewActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						submitting = false;
						// Hiding the tip here re-enables back presses.
						tipView.setVisibility(View.GONE);
					}


					@Override
					public void onFailure(int status, Throwable e) {
						// The same toast is shown when the server answers but isOk is false.
						Toast.makeText(TaskPreviewActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
					}
				});
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cw_taskpreview);
		
		Intent intent = getIntent();
		taskId = intent.getStringExtra("taskId");
		path = intent.getStringExtra("path");
		// A missing "isPhoto" extra counts as a photo, the same default that PreviewActivity uses.
		isPhoto = intent.getBooleanExtra("isPhoto", true);
		
		imageView = (ImageView) findViewById(R.id.activity_cw_taskpreview_image);
		videoView = (VideoView) findViewById(R.id.activity_cw_taskpreview_video);
		inputView = (EditText) findViewById(R.id.activity_cw_taskpreview_input);
		
		tipView = findViewById(R.id.activity_cw_taskpreview_tip);
		
		findViewById(R.id.navigation).setOnClickListener(this);
		
		if (isPhoto) {
			videoView.setVisibility(View.GONE);
			imageView.setImageURI(Uri.fromFile(new File(path)));
		} else {
			imageView.setVisibility(View.GONE);
			
			videoView.setMediaController(new MediaController(this));
			videoView.setVideoPath(path);
			videoView.start();
		}
	}
	
	
}

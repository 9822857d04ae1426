/*
 * Shows a captured photo or video and lets the user go back, share a photo, or save the capture.
 * onCreate reads the file path and kind from intent extras, and onClick relies on the fields it
 * stores. A photo is saved by inserting it into the media store and sending a scanner broadcast. A
 * video is copied byte by byte into a folder under external storage. Save failures are only
 * printed, so the user sees no message.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.activity.ShareActivity;
import com.torvovex.torvovex.app.Logger;
import com.torvovex.www.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Absolute path of the capture from the "path" extra, used for display, sharing and saving.
	 */
	private String path;
	/**
	 * True for a photo and false for a video; it defaults to true, so a launch without the extra
	 * is treated as a photo.
	 */
	private boolean isPhoto;
	private ImageView imageView;
	private VideoView videoView;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Both the system back press and the back button leave with the same animation pair.
		overridePendingTransition(R.anim.none, R.anim.dismess_out);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.activity_cw_preview_share:
				intent = new Intent();
				intent.setClass(this, ShareActivity.class);
				// The same text goes out as title and content, with the capture path as the image.
				// This case only runs for photos, because onCreate hides the share button for
				// videos.
				intent.putExtra("title", "我在AR世界里拍了一段视频，快和我互动吧");
				intent.putExtra("content", "我在AR世界里拍了一段视频，快和我互动吧");
				intent.putExtra("imagePath", path);
				startActivity(intent);
				break;
				
			case R.id.activity_cw_preview_back:
				finish();
				overridePendingTransition(R.anim.none, R.anim.dismess_out);
				break;
				
			case R.id.activity_cw_preview_save:
				if (isPhoto) {
					try {
						// insertImage copies the file at path into the image store and returns the
						// new entry's URI string, or null if it fails. The title is a millisecond
						// timestamp after the prefix, for example "TorvoVex-123456".
						String url = MediaStore.Images.Media.insertImage(getContentResolver(), path, "TorvoVex-" + new Date().getTime(), "");
						if (url != null) {
							// The scanner broadcast and the toast happen only when insertImage
							// returned a URI.
							intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri uri2 = Uri.parse(url);
							intent.setData(uri2);
							sendBroadcast(intent);
							
							Toast.makeText(this, "保存到相册", Toast.LENGTH_SHORT).show();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else {
					// Videos are copied into the public DCIM folder
					FileInputStream fis = null;
					FileOutputStream fos = null;
					
					try {
						File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Video/Torvovex/");
						// Copying goes on when the folder exists or mkdirs creates it; otherwise
						// the break leaves the switch and nothing is copied.
						if (!(dir.exists() || dir.mkdirs())) {
							Logger.logError("创建目录失败");
							break;
						}
						File src = new File(path);
						// The millisecond timestamp gives different names to saves made at
						// different instants, and the copy always gets an .mp4 name.
						File out = new File(dir, "TorvoVex-" + new Date().getTime() + ".mp4");
						fis = new FileInputStream(src);
						fos = new FileOutputStream(out);
						// The copy runs in 1024-byte chunks until read returns -1; a 2500-byte
						// file is written as 1024, 1024 and 452 bytes.
						byte[] buffer = new byte[1024];
						int count = fis.read(buffer);
						while (count > 0) {
							fos.write(buffer, 0, count);
							count = fis.read(buffer);
						}
						
						Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
						
					} catch (Exception e) {
						e.printStackTrace();
						
					} finally {
						// Each stream is closed in its own try block, so a failure closing the
						// input still lets the output close.
						if (fis != null) {
							try {
								fis.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cw_preview);
		
		Intent intent = getIntent();
		path = intent.getStringExtra("path");
		isPhoto = intent.getBooleanExtra("isPhoto", true);
		
		imageView = (ImageView) findViewById(R.id.activity_cw_preview_image);
		videoView = (VideoView) findViewById(R.id.activity_cw_preview_video);
		
		findViewById(R.id.activity_cw_preview_back).setOnClickListener(this);
		findViewById(R.id.activity_cw_preview_save).setOnClickListener(this);
		
		if (isPhoto) {
			// Only photos get a share listener; for videos the share button is removed.
			findViewById(R.id.activity_cw_preview_share).setOnClickListener(this);
			videoView.setVisibility(View.GONE);
			imageView.setImageURI(Uri.fromFile(new File(path)));
		} else {
			findViewById(R.id.activity_cw_preview_share).setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			
			videoView.setMediaController(new MediaController(this));
			videoView.setVideoPath(path);
			// Video playback starts at once with standard media controls.
			videoView.start();
		}
	}
	
	
}

/*
 * Shows one image from the "url" intent extra and, once it has loaded, offers a button that saves
 * the loaded bitmap into the device's media store. The button is made visible and given its
 * listener only in onLoadingComplete, so a failed or cancelled load never wires up saving.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.www.R;

import java.util.Date;

public class ImageActivity extends BaseActivity {

    private Button saveButton;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_image);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");

        saveButton = (Button) findViewById(R.id.activity_cw_image_save);
        imageView = (ImageView) findViewById(R.id.activity_cw_image_imageview);

        // Uses the app-wide display options. Only the completion callback does any work; the other
        // three are empty.
        ImageLoader.getInstance().displayImage(url, imageView, TorvoVexApplication.displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingComplete(String s, View view, final Bitmap loadedImage) {
                saveButton.setVisibility(View.VISIBLE);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image title is "Photobox-" followed by the current epoch
                        // milliseconds, so saves made at different milliseconds get different
                        // titles. insertImage returns the new content URI as a string, or null
                        // when the insert fails.
                        String insertedUrl = MediaStore.Images.Media.insertImage(ImageActivity.this.getContentResolver(), loadedImage, "Photobox-" + new Date().getTime(), null);
                        // A null result skips both the media scanner broadcast and the
                        // confirmation toast. The scan is requested with the URI just returned so
                        // the gallery can index the new image.
                        if (insertedUrl != null) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.parse(insertedUrl));
                            sendBroadcast(intent);
                            Toast.makeText(ImageActivity.this, "已保存到相册", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }
}

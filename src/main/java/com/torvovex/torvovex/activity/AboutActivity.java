/*
 * Shows the about layout with a version label made of "v" plus AppUtils.appVersion, and finishes
 * with the pop animation when a click arrives from the left navigation button id.
 */
package com.torvovex.torvovex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.www.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.navigation).setOnClickListener(this);

		((TextView) findViewById(R.id.activity_about_version)).setText("版本: " + "v" + AppUtils.appVersion);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.navigation_left_image_button) {
			finish();
			overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
		}
	}

}

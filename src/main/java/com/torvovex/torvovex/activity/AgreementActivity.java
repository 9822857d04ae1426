/*
 * Shows the agreement layout. Both the back key and a click on the navigation view close the
 * screen with the none and dismess_out transition instead of the default one.
 */
package com.torvovex.torvovex.activity;

import android.os.Bundle;
import android.view.View;

import com.torvovex.www.R;

public class AgreementActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		findViewById(R.id.navigation).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.none, R.anim.dismess_out);
	}

	@Override
	public void onClick(View v) {
		finish();
		overridePendingTransition(R.anim.none, R.anim.dismess_out);
	}

}

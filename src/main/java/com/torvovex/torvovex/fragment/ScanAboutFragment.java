/*
 * Shows an information panel inside the scan activity, in one of two variants chosen by the
 * "empty" argument. The back button returns to the scanner through ScanActivity. The enter button
 * posts a TabChangedEvent on the default EventBus and closes the activity.
 */
package com.torvovex.torvovex.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvovex.torvovex.activity.ScanActivity;
import com.torvovex.torvovex.event.TabChangedEvent;
import com.torvovex.www.R;

import org.greenrobot.eventbus.EventBus;

public class ScanAboutFragment extends Fragment
	implements View.OnClickListener {

	private View rootView;
	private ImageButton backButton;
	private Button enterButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The view is inflated once and reused, but the title and tip below are set on every call
		// so they follow the current arguments.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_scan_about,
				container, false);

			backButton = (ImageButton) rootView.findViewById(R.id.fragment_scan_about_back);
			backButton.setOnClickListener(this);

			enterButton = (Button) rootView.findViewById(R.id.fragment_scan_about_enter);
			enterButton.setOnClickListener(this);
		}

		TextView title = (TextView) rootView.findViewById(R.id.fragment_scan_about_title);
		TextView tip = (TextView) rootView.findViewById(R.id.fragment_scan_about_tip);

		// Arguments must be set before the view is created; a missing "empty" key gives the
		// non-empty variant.
		boolean isEmpty = getArguments().getBoolean("empty", false);

		if (isEmpty) {
			title.setText(R.string.scan_card_about_empty);
			title.setTextColor(Color.parseColor("#43C1B9"));
			tip.setText(R.string.scan_card_about_tip_empty);
		} else {
			title.setText(R.string.scan_card_about);
			title.setTextColor(Color.WHITE);
			tip.setText(R.string.scan_card_about_tip);
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// The cast requires the hosting activity to be a ScanActivity.
			case R.id.fragment_scan_about_back:
				((ScanActivity) getActivity()).showScanner();
				break;
			case R.id.fragment_scan_about_enter:
				// The event is posted before the activity finishes, so any subscriber is told
				// which way the user left.
				EventBus.getDefault().post(new TabChangedEvent());
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.pop_in,
					R.anim.pop_out);
				break;
		}
	}
}

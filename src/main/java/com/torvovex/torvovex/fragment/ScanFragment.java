/*
 * Shows the controls over the scanner, including a count of currently selected products. Back
 * closes the activity, and the other buttons ask the hosting ScanActivity to show either product
 * cards or an about panel. The "more" button picks the card pager when at least one product is
 * selected and the empty about panel otherwise.
 */
package com.torvovex.torvovex.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvovex.torvovex.activity.ScanActivity;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.www.R;

public class ScanFragment extends Fragment
	implements View.OnClickListener {

	private View rootView;
	private ImageButton backButton;
	private ImageButton moreButton;
	private Button aboutButton;
	private TextView countView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The view and its buttons are set up only once and reused on later calls.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_scan,
				container, false);

			backButton = (ImageButton) rootView.findViewById(R.id.fragment_scan_back);
			backButton.setOnClickListener(this);

			moreButton = (ImageButton) rootView.findViewById(R.id.fragment_scan_more);
			moreButton.setOnClickListener(this);

			aboutButton = (Button) rootView.findViewById(R.id.fragment_scan_about);
			aboutButton.setOnClickListener(this);

			countView = (TextView) rootView.findViewById(R.id.fragment_scan_count);
		}

		return rootView;
	}

	@Override
	public void onResume() {

		super.onResume();

		// The count is refreshed on every resume, so selections made on other screens are shown
		// when the user comes back.
		countView.setText("" + ProductStore.getSelectedProducts().size());
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.fragment_scan_back:
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.pop_in,
					R.anim.pop_out);
				break;
			case R.id.fragment_scan_more:
				// The card view is shown only when something is selected; with nothing selected
				// the empty variant of the about panel explains instead.
				if (ProductStore.getSelectedProducts().size() > 0)
					((ScanActivity) getActivity()).showBlankProduct();
				else
					((ScanActivity) getActivity()).showEmptyAbout();
				break;
			case R.id.fragment_scan_about:
				((ScanActivity) getActivity()).showAbout();
				break;
		}
	}
}

/*
 * Shows a screen with a back button and a product button, both handled by onClick. Back finishes
 * the host activity with the pop animations. The product button opens MainTabActivity with a title
 * extra and then finishes the host. The view is inflated once and kept for later onCreateView
 * calls.
 */
package com.torvovex.torvovex.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torvovex.torvovex.activity.MainTabActivity;
import com.torvovex.www.R;

public class NewScanFragment extends Fragment implements View.OnClickListener {

    private ImageButton backButton;
    private View rootView;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_scan_back:
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
            case R.id.fragment_new_scan_product_button:
                Intent intent = new Intent();
                intent.setClass(getActivity(),MainTabActivity.class);
                // The extra holds the string resource id as an int, not the text itself.
                intent.putExtra("title", R.string.new_main_product);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
                // The host is finished after the new screen starts, so it does not stay below
                // MainTabActivity.
                getActivity().finish();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_new_scan, container, false);
            backButton = (ImageButton) rootView.findViewById(R.id.fragment_scan_back);
            backButton.setOnClickListener(this);

            rootView.findViewById(R.id.fragment_new_scan_product_button).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

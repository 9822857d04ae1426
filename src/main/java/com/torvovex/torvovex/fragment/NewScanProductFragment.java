/*
 * On any click, asks the host to close the product card or to show the scan fragment, depending on
 * the host's type, then removes itself.
 */
package com.torvovex.torvovex.fragment;

import android.app.Activity;
import android.view.View;

import com.torvovex.torvovex.activity.ARScanActivity;
import com.torvovex.torvovex.activity.NewScanActivity;

public class NewScanProductFragment extends ScanProductFragment {

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity instanceof ARScanActivity) {
            ((ARScanActivity)activity).closeProductCard();
        } else if (activity instanceof NewScanActivity) {
            ((NewScanActivity)activity).showScanFragment();
        }

        // The removal runs for every host type, including one that matches neither check above.
        getFragmentManager().beginTransaction().remove(this).commit();

    }

}

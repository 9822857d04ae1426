/*
 * Fragment base whose scrollToTop does nothing unless a subclass overrides it.
 */
package com.torvovex.torvovex.fragment;

import android.app.Fragment;

public class BaseFragment extends Fragment {
    public void scrollToTop() {}
}

/*
 * Overlay that shows a progress indicator while content loads and a retry panel when loading
 * fails. The layout is inflated into this view, and its retry button forwards clicks to the
 * registered OnRefreshListener; callers switch between states with showLoading and updateState.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvovex.www.R;

public class LoadingView extends RelativeLayout {
    private LoadingIndicator indicator;
    private OnRefreshListener refreshListener;
    private View refreshView;

    public LoadingView(Context context, AttributeSet attribute) {
        super(context, attribute);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.loading, this, true);

        indicator = (LoadingIndicator) findViewById(R.id.loading_indicator);
        refreshView = findViewById(R.id.loading_refresh);
        refreshView.findViewById(R.id.loading_refresh_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks made before a listener is set are ignored.
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
        // Starts hidden, as if the last load had succeeded.
        updateState(true);
    }

    /**
     * Brings the whole overlay back and swaps the retry panel for the indicator.
     */
    public void showLoading() {
        setVisibility(VISIBLE);
        indicator.setVisibility(VISIBLE);
        refreshView.setVisibility(GONE);
    }

    /**
     * Success hides the whole overlay; failure keeps it shown, hides the indicator and reveals the
     * retry panel.
     */
    public void updateState(boolean succ) {
        if (succ) {
            setVisibility(GONE);
            indicator.setVisibility(GONE);
            return;
        }
        indicator.setVisibility(GONE);
        refreshView.setVisibility(VISIBLE);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}

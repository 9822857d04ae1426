/*
 * Non-cancellable centred dialog showing a title, content and one or two buttons from strings
 * passed to newInstance. newInstance stores the strings as arguments, onCreate sets the untitled
 * BaseDialog style, onViewCreated fills the views and wires the buttons, and onStart sizes the
 * window each time it starts. Clicks go to the Callback set with setCallback, or dismiss the
 * dialog when none is set.
 */
package com.torvovex.torvovex.widget;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvovex.www.R;

/**
 * Modal dialog with a title, content and one or two buttons. Clicks go to the Callback, which must
 * dismiss it; a dialog the system recreated has none, and its buttons only dismiss it.
 */
public class PermissionDialogFragment extends DialogFragment {
    /**
     * Shared by every newInstance call, so a callback set on it stays set across calls.
     */
    private static PermissionDialogFragment instance;
    private Callback callback = null;

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context ctx, float dp) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Adds 0.5 before truncating to round: 60 dp at density 3.0 gives 180.
        return (int) (dp * dm.density + 0.5f);
    }

    /**
     * Returns the same shared object each time with fresh arguments, creating it on the first
     * call.
     */
    public static PermissionDialogFragment newInstance(String title, String leftText, String rightText, String content) {
        if (instance == null) {
            instance = new PermissionDialogFragment();
        }
        Bundle args = new Bundle();
        // Title
        args.putString("title", title);
        // Content
        args.putString("content", content);
        // Left button text
        args.putString("leftText", leftText);
        // Right button text
        args.putString("rightText", rightText);
        instance.setArguments(args);
        return instance;
    }

    private void applyWindowLayout() {
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.5f;
            params.gravity = Gravity.CENTER;
            // Leaves 60 dp on each side: a 1080 px screen at density 3.0 gives a 720 px dialog,
            // with height following the content.
            params.width = getScreenWidth(getActivity()) - (dpToPx(getActivity(), 60) * 2);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        // Back press and outside taps do not close it, so only its buttons can dismiss it.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window attributes are applied here, once the dialog and its window exist.
        applyWindowLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate, ahead of the dialog being built from it.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.dialog_fragment_permission, container);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the layout's own texts stay and no click listeners are set.
        if (getArguments() == null) {
            return;
        }
        Bundle args = getArguments();
        String title = args.getString("title");
        String content = args.getString("content");
        final String leftText = args.getString("leftText");
        final String rightText = args.getString("rightText");

        TextView tvContent = (TextView) view.findViewById(R.id.mTvContent);
        TextView tvTitle = (TextView) view.findViewById(R.id.mTvTitle);
        TextView btnleft = (TextView) view.findViewById(R.id.mBtnLeft);
        TextView btnRight = (TextView) view.findViewById(R.id.mBtnRight);

        tvContent.setVisibility(View.VISIBLE);
        tvContent.setText(content);
        tvTitle.setText(title);
        btnleft.setText(leftText);
        // An empty rightText hides the right button, leaving one; rightText must not be null, as
        // equals is called on it.
        if (rightText.equals("")) {
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(rightText);
        }
        // Listeners for callback
        btnleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The callback receives the shared instance and is expected to dismiss it
                    // itself.
                    callback.onLeftClick(leftText, instance);
                } else {
                    dismiss();
                }
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onRightClick(rightText, instance);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Set the callback
     */
    public PermissionDialogFragment setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Callback interface for buttons
     */
    public interface Callback {
        void onLeftClick(String leftText, PermissionDialogFragment instance);

        void onRightClick(String rightText, PermissionDialogFragment instance);
    }
}

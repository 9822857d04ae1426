/*
 * Builds a plain vertical layout in code when first created, without the divider lines and rounded
 * background that the library's dialog draws. A button whose index has no listener closes the
 * dialog, and the show animation runs on each start.
 */
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.dialog.listener.OnBtnClickL;

/**
 * Stand-in for the normal dialog: an optional title, the content and one or more buttons.
 * Button i calls listener i; a button without a listener closes the dialog.
 */
public class NormalDialog extends Dialog {
    /** The content at the start of its line. */
    public static final int STYLE_ONE = 0;
    /** The content centred. */
    public static final int STYLE_TWO = 1;

    private String title;
    private String content;
    private int style = STYLE_ONE;
    private int buttonCount = 2;
    private String[] buttonTexts = {"取消", "确定"};
    private float titleTextSize = 18;
    private BounceEnter showAnim;
    private OnBtnClickL[] listeners = {};
    private LinearLayout root;

    public NormalDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public NormalDialog title(String title) {
        this.title = title;
        return this;
    }

    public NormalDialog content(String content) {
        this.content = content;
        return this;
    }

    /** STYLE_ONE or STYLE_TWO. */
    public NormalDialog style(int style) {
        this.style = style;
        return this;
    }

    public NormalDialog btnNum(int buttonCount) {
        this.buttonCount = buttonCount;
        return this;
    }

    public NormalDialog btnText(String... buttonTexts) {
        this.buttonTexts = buttonTexts;
        return this;
    }

    /** Text size of the title, in sp. */
    public NormalDialog titleTextSize(float titleTextSize) {
        this.titleTextSize = titleTextSize;
        return this;
    }

    public NormalDialog showAnim(BounceEnter showAnim) {
        this.showAnim = showAnim;
        return this;
    }

    /** The listeners of the buttons, from the first button on. */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        this.listeners = listeners;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(titleTextSize);
            root.addView(titleView);
        }
        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextSize(16);
        contentView.setGravity(style == STYLE_TWO ? Gravity.CENTER : Gravity.START);
        contentView.setPadding(0, padding, 0, padding);
        root.addView(contentView);
        LinearLayout buttons = new LinearLayout(context);
        for (int i = 0; i < Math.min(buttonCount, buttonTexts.length); i++) {
            final int index = i;
            Button button = new Button(context);
            button.setText(buttonTexts[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index < listeners.length && listeners[index] != null) {
                        listeners[index].onBtnClick();
                    } else {
                        dismiss();
                    }
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (showAnim != null) {
            showAnim.playOn(root);
        }
    }
}

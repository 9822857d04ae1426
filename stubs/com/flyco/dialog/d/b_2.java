package com.flyco.dialog.d;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the obfuscated normal dialog: an optional title, the content and one or more
 * buttons. Button i calls listener i; a button without a listener closes the dialog.
 */
public class b_2 extends Dialog {
    private String title;
    private String content;
    private int style;
    private int buttonCount = 2;
    private String[] buttonTexts = {"取消", "确定"};
    private float contentTextSize = 16;
    private com.flyco.a.a.a_2 animation;
    private com.flyco.dialog.b.a_2[] listeners = {};
    private LinearLayout root;

    public b_2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public b_2 a(String title) {
        this.title = title;
        return this;
    }

    public b_2 b(String content) {
        this.content = content;
        return this;
    }

    /** 0 puts the content at the start of its line, 1 centres it. */
    public b_2 a(int style) {
        this.style = style;
        return this;
    }

    public b_2 b(int buttonCount) {
        this.buttonCount = buttonCount;
        return this;
    }

    public b_2 a(String... buttonTexts) {
        this.buttonTexts = buttonTexts;
        return this;
    }

    /** Text size of the content, in sp. */
    public b_2 c(float contentTextSize) {
        this.contentTextSize = contentTextSize;
        return this;
    }

    public b_2 a(com.flyco.a.a.a_2 animation) {
        this.animation = animation;
        return this;
    }

    /** The listeners of the buttons, from the first button on. */
    public void a(com.flyco.dialog.b.a_2... listeners) {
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
            titleView.setTextSize(18);
            root.addView(titleView);
        }
        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextSize(contentTextSize);
        contentView.setGravity(style == 1 ? Gravity.CENTER : Gravity.START);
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
                        listeners[index].a();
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
        if (animation != null) {
            animation.a(root);
        }
    }
}

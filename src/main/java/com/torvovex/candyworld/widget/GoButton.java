/*
 * A compound button whose three stacked children are a wave-style progress view, an icon and a
 * pulsing border. All their colours, text, icon and starting progress come from styled XML
 * attributes. setProgress drives both the wave view and whether the button can be pressed: below 1
 * the icon is hidden and clicks are off, at 1 or above the icon shows and clicks are on. The
 * border pulse starts on construction and can be restarted with startBorderAnimation.
 */
package com.torvovex.candyworld.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvovex.torvovex.Attrs;
import com.torvovex.www.R;

public class GoButton extends RelativeLayout {
    private View border;
    private ImageButton goIcon;
    private WaveView waveView;

    public GoButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // One params object is shared by all three children, so each fills the whole layout and
        // they overlap exactly.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        TypedArray array = context.obtainStyledAttributes(attrs, Attrs.Styleable.GoButton);
        int waveColor = array.getColor(1, -1437678683);
        int textColor = array.getColor(5, -1);
        int textSize = array.getDimensionPixelSize(6, 0);
        int backgroundColor = array.getColor(0, Color.rgb(150, 150, 150));
        float progress = array.getFloat(3, 0.0f);
        Drawable drawable = array.getDrawable(2);
        CharSequence text = array.getText(4);
        // The typed array is recycled once every value has been copied into locals and before any
        // child is built.
        array.recycle();
        this.waveView = new WaveView(context);
        this.waveView.setWaveColor(waveColor);
        this.waveView.setTextColor(textColor);
        this.waveView.setTextSize(textSize);
        this.waveView.setText(text);
        this.waveView.setLayoutParams(params);
        this.waveView.setBackgroundColor(backgroundColor);
        // Scaling the wave and icon to 0.88 insets them inside the border, which stays at full
        // size.
        this.waveView.setScaleX(0.88f);
        this.waveView.setScaleY(0.88f);
        addView(this.waveView);

        this.goIcon = new ImageButton(context);
        this.goIcon.setLayoutParams(params);
        this.goIcon.setBackground(drawable);
        this.goIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.goIcon.setScaleX(0.88f);
        this.goIcon.setScaleY(0.88f);
        // With the icon not clickable, touches reach this layout, whose own clickability
        // setProgress controls.
        this.goIcon.setClickable(false);
        addView(this.goIcon);

        this.border = new View(context);
        this.border.setLayoutParams(params);
        this.border.setBackgroundResource(R.mipmap.cw_button_go_border);
        // The border is added last, so it is drawn above the wave and the icon.
        addView(border);

        // This must come after the children exist, because setProgress uses the wave view and the
        // icon.
        setProgress(progress);
        startBorderAnimation();
    }

    public void startBorderAnimation() {
        // The border shrinks from full size to 95% about its centre.
        ScaleAnimation animation = new ScaleAnimation(1, 0.95f, 1, 0.95f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(600);
        // A repeat count of -1 with reverse mode gives an endless shrink-and-grow pulse, each half
        // lasting 600 ms.
        animation.setRepeatCount(-1);
        animation.setRepeatMode(ScaleAnimation.REVERSE);
        this.border.clearAnimation();
        this.border.startAnimation(animation);
    }

    public void setProgress(float progress) {
        this.waveView.setProgress(progress);
        // For example, 0.5 hides the icon and disables clicks, while 1.0 or anything greater shows
        // the icon and enables them.
        if (progress >= 1.0f) {
            setClickable(true);
            this.goIcon.setVisibility(VISIBLE);
        } else {
            setClickable(false);
            this.goIcon.setVisibility(GONE);
        }
    }
}

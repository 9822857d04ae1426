/*
 * Title bar whose content is set from XML attributes: it shows either a title or a logo, and each
 * of the left and right text and image buttons appears only when its text or drawable is given.
 * Unless told to keep its own padding, it sets a top padding (the status bar height on KitKat and
 * later) and grows its layout height by that padding once attached, so the bar's content keeps its
 * full height. One shared listener handles clicks for all four buttons.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvovex.torvovex.attrs.NavigationBarStyleable;
import com.torvovex.www.R;

public class NavigationBar extends RelativeLayout {

    private View divider;
    private View logoView;
    private Button leftButton;
    private Button rightButton;
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    private TextView titleView;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.navigation, this, true);

        logoView = findViewById(R.id.navigation_logo);
        titleView = (TextView) findViewById(R.id.navigation_title);
        leftImageButton = (ImageButton) findViewById(R.id.navigation_left_image_button);
        rightImageButton = (ImageButton) findViewById(R.id.navigation_right_image_button);
        leftButton = (Button) findViewById(R.id.navigation_left_button);
        rightButton = (Button) findViewById(R.id.navigation_right_button);
        divider = findViewById(R.id.navigation_divider);

        // Indexes are positions in NavigationBarStyleable.NavigationBar: 0 background, 1 skip top
        // padding, 2 hide divider, 3 left image, 4 left text, 5 title, 6 title color, 7 right
        // image, 8 right text. Reordering that array breaks these reads.
        TypedArray attributes = context.obtainStyledAttributes(attrs, NavigationBarStyleable.NavigationBar);
        String title = attributes.getString(5);
        // Without a colour attribute the title keeps the colour the layout gave it.
        int titleColor = attributes.getColor(6, titleView.getCurrentTextColor());
        String leftTitle = attributes.getString(4);
        String rightTitle = attributes.getString(8);
        Drawable leftImage = attributes.getDrawable(3);
        Drawable rightImage = attributes.getDrawable(7);
        // Falls back to colorNavigation when no background attribute is set.
        setBackgroundResource(attributes.getResourceId(0, R.color.colorNavigation));
        divider.setVisibility(attributes.getBoolean(2, false)? GONE : VISIBLE);
        // True keeps the layout's own top padding; false replaces it below.
        boolean topleftDefault = attributes.getBoolean(1, false);
        attributes.recycle();

        if (!topleftDefault) {
            // The platform status_bar_height dimen is used when it exists on KitKat or later;
            // otherwise the app's navigation_padding_top is used.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int top = resourceId > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getResources().getDimensionPixelSize(resourceId)
                    : getResources().getDimensionPixelSize(R.dimen.navigation_padding_top);
            setPadding(0, top, 0, 0);
        }
        // A title hides the logo; without one the logo shows and the title view is hidden.
        if (title != null) {
            logoView.setVisibility(GONE);
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
            titleView.setTextColor(titleColor);
        } else {
            logoView.setVisibility(VISIBLE);
            titleView.setVisibility(GONE);
        }
        // Each button shows only when its attribute is present; absent ones are GONE and take no
        // space.
        if (leftTitle != null) {
            leftButton.setVisibility(VISIBLE);
            leftButton.setText(leftTitle);
        } else {
            leftButton.setVisibility(GONE);
        }
        if (rightTitle != null) {
            rightButton.setVisibility(VISIBLE);
            rightButton.setText(rightTitle);
        } else {
            rightButton.setVisibility(GONE);
        }
        if (leftImage != null) {
            leftImageButton.setVisibility(VISIBLE);
            leftImageButton.setImageDrawable(leftImage);
        } else {
            leftImageButton.setVisibility(GONE);
        }
        if (rightImage != null) {
            rightImageButton.setVisibility(VISIBLE);
            rightImageButton.setImageDrawable(rightImage);
        } else {
            rightImageButton.setVisibility(GONE);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adds the top padding to the height so it does not eat into the content, which expects an
        // exact pixel height: 48 px with 24 px padding becomes 72 px.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = layoutParams.height + getPaddingTop();
        setLayoutParams(layoutParams);
    }

    /**
     * The same listener goes to all four buttons, so it must tell them apart by view; the bar
     * itself gets no listener from this call.
     */
    public void setOnClickListener(OnClickListener listener) {
        leftImageButton.setOnClickListener(listener);
        rightImageButton.setOnClickListener(listener);
        leftButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
    }

    /**
     * Changes only the text; whether the title or the logo is visible stays as the attributes set
     * it.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}

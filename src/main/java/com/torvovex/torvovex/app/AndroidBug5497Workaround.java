/*
 * Resizes the activity's first content view so the layout follows the part of the window left
 * visible, for example when the soft keyboard covers it. assistActivity creates an instance; the
 * constructor measures the status and navigation bars and then registers a global layout listener
 * on the first child of android.R.id.content. On every layout pass that listener calls
 * adjustContentHeight, which compares the visible frame with the root view height and writes a new
 * height into the child's FrameLayout.LayoutParams. No reference is returned; the registered
 * listener keeps the instance. The content frame must already have a child, or getChildAt(0)
 * yields null and registration fails.
 */
package com.torvovex.torvovex.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.torvovex.www.R;

import java.lang.reflect.Method;

/**
 * 软键盘弹出时自动调整输入框
 */
public class AndroidBug5497Workaround {

    private View contentView;
    /**
     * Starts at 0, so the first layout pass with a nonzero visible height always applies a height.
     */
    private int previousVisibleHeight;
    private FrameLayout.LayoutParams contentLayoutParams;
    private int statusBarHeight = 0;


    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);

        // 获取status_bar_height资源的ID
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The system status_bar_height dimension is used on KitKat and later; otherwise the app's
        // navigation_padding_top dimension stands in. getVisibleHeight adds this value back in.
        if (resourceId > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        else {
            statusBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.navigation_padding_top);
        }

        //得到导航栏的高度
        int navHeight = 0;
        if(hasNavigationBar(activity)) {
            navHeight = getNavigationBarHeight(activity);
        }
        // Copied into a final local so the anonymous listener can capture it.
        final int navigationBarHight = navHeight;

        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight(navigationBarHight);
            }
        });
        // Listeners fire on a later layout pass, so this field is set before adjustContentHeight
        // first reads it. The cast relies on the parent being the content FrameLayout.
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * 获取当前可见视图的高度
     */
    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // The visible frame starts below the status bar, so adding statusBarHeight back makes the
        // value comparable with the full-window root height. Example: with a 60 px status bar and
        // a keyboard up, a frame with top 60 and bottom 1100 gives 1040 + 60 = 1100.
        int usableHeight = r.bottom - r.top + statusBarHeight;
        return usableHeight;
    }

    /**
     * 当键盘出现或消失时，计算出当前View可用高度，然后设置View的高度
     * @param navigationBarHight    导航栏高度
     */
    private void adjustContentHeight(int navigationBarHight) {
        int usableHeightNow = getVisibleHeight();
        // Recomputes only on change, because requestLayout triggers another global layout pass
        // that would otherwise loop.
        if (usableHeightNow != previousVisibleHeight) {
            int usableHeightSansKeyboard = contentView.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A loss of more than a quarter of the root height counts as a keyboard. With a 1920
            // px root, visible 1100 gives a difference of 820 > 480, so the height becomes 1100.
            // Visible 1800 gives 120, so the height becomes 1920 minus the navigation bar.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // 键盘弹出
                int keyboardHeight = heightDifference;
                contentLayoutParams.height = usableHeightSansKeyboard - keyboardHeight;
            } else {
                // 键盘未弹出，减去导航栏高度
                contentLayoutParams.height = usableHeightSansKeyboard - navigationBarHight;
            }
            contentView.requestLayout();
            previousVisibleHeight = usableHeightNow;
        }
    }

    /**
     * Entry point; call once per activity after its content view exists.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private boolean hasNavigationBar(Context context){
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNav = false;
        // Starts from the framework config_showNavigationBar flag; the qemu.hw.mainkeys system
        // property, read by reflection, then overrides it: "1" forces false and "0" forces true.
        // If reflection fails, a warning is logged and the config value stands.
        if (id > 0) {
            hasNav = resources.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNav = false;
            } else if ("0".equals(navBarOverride)) {
                hasNav = true;
            }
        } catch (Exception e) {
            Log.w("AndroidBug5497", e);
        }
        return hasNav;
    }

    private int getNavigationBarHeight(Context context){
        int navigationBarHeight=0;
        Resources resources= context.getResources();
        int resourceId=resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Returns 0 when the dimension resource is missing or no navigation bar is reported.
        // hasNavigationBar runs a second time here, so the constructor performs the reflection
        // twice.
        if (resourceId>0 && hasNavigationBar(context)){
            navigationBarHeight=resources.getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }
}

// Stand-in for the Baidu map SDK's MapView. Not a map renderer: a plain ViewGroup that places the
// marker icons and info windows of its BaiduMap around the map's centre, at 256 * 2^zoom pixels
// per 360 degrees.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;

/**
 * Unlike the SDK's MapView, which draws map tiles and handles gestures, this one only lays out the
 * child views pinned to it, and its style, control and lifecycle calls below do nothing.
 */
public class MapView extends ViewGroup {
    private final BaiduMap map = new BaiduMap(this);
    private final HashMap<Object, View> views = new HashMap<>();
    private final HashMap<View, Object[]> places = new HashMap<>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setMapCustomEnable(boolean enable) {
    }

    public static void setCustomMapStylePath(String path) {
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
    }

    public void showScaleControl(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    void pin(Object owner, View view, LatLng position, int yOffset) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        views.put(owner, view);
        places.put(view, new Object[]{position, yOffset});
        addView(view);
    }

    void unpin(Object owner) {
        View view = views.remove(owner);
        if (view != null) {
            places.remove(view);
            removeView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        double pixelsPerDegree = 256 * Math.pow(2, map.zoom) / 360;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object[] place = places.get(child);
            LatLng position = place == null || place[0] == null ? map.target : (LatLng) place[0];
            int x = (r - l) / 2 + (int) ((position.longitude - map.target.longitude) * pixelsPerDegree) - child.getMeasuredWidth() / 2;
            int y = (b - t) / 2 - (int) ((position.latitude - map.target.latitude) * pixelsPerDegree) - child.getMeasuredHeight()
                    + (place == null ? 0 : (Integer) place[1]);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}

// Stand-in for the Baidu map SDK's BaiduMap. There is no map renderer: it keeps the overlays,
// status and info window, shows each marker as an icon view on its MapView and
// calls the marker listener when that icon is tapped.
package com.baidu.mapapi.map;

import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final ArrayList<Overlay> overlays = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private InfoWindow infoWindow;
    LatLng target = new LatLng(0, 0);
    float zoom = 12;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Only markers are handled here: options of any other overlay kind, which the SDK's map also
     * draws, fail the cast to MarkerOptions.
     */
    public Overlay addOverlay(OverlayOptions options) {
        final Marker marker = new Marker(this, (MarkerOptions) options);
        ImageView icon = new ImageView(mapView.getContext());
        if (marker.options.icon != null) {
            marker.options.icon.showIn(icon);
        }
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        overlays.add(marker);
        mapView.pin(marker, icon, marker.options.position, 0);
        return marker;
    }

    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        ArrayList<Overlay> added = new ArrayList<>();
        for (OverlayOptions option : options) {
            added.add(addOverlay(option));
        }
        return added;
    }

    void removeOverlay(Overlay overlay) {
        if (overlays.remove(overlay)) {
            mapView.unpin(overlay);
        }
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        mapView.pin(window, window.view, window.position, window.yOffset);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.unpin(infoWindow);
            infoWindow = null;
        }
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus status = update.status;
        if (status.target != null) {
            target = status.target;
        }
        if (status.zoom != null) {
            zoom = status.zoom;
        }
        mapView.requestLayout();
    }

    /**
     * This does nothing here, while the SDK's map shows or hides its points of interest.
     */
    public void showMapPoi(boolean show) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * This and setMyLocationData do nothing here, while the SDK's map draws a my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
    }
}

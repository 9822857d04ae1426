/*
 * Shows a map centred on the user's location, with markers for treasure boxes, activities, info
 * posts and nearby pets, and reacts to a marker tap by opening a panel, a detail screen or a tip
 * bubble. loadMarkers fetches all marker data in one request; activity and pet icons are
 * downloaded and decoded in callbacks before those markers are added. Info and pet markers form
 * two layers that the check box swaps: their options are kept in infoOptions and footprintOptions,
 * and the overlays now on the map in infoOverlays and footprintOverlays. The location client runs
 * between onResume and onPause, and the first fix recentres the map.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.FileCallback;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.app.DensityUtils;
import com.torvovex.torvovex.widget.NavigationBar;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.ActivityItem;
import com.torvovex.candyworld.model.Feed;
import com.torvovex.candyworld.model.HomeData;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.candyworld.model.TreasureBox;
import com.torvovex.www.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MapActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, BaiduMap.OnMarkerClickListener {
    private MapView mapView;
    private LocationClient locationClient;

    private BaiduMap baiduMap;
    /**
     * Cleared by the first location callback, so only the first fix moves the camera; later fixes
     * only update the location dot.
     */
    private boolean firstLocation = true;
    private NavigationBar navigationBar;
    /**
     * Panel whose WebView shows an activity marker's page; its close button hides it again.
     */
    private View activityView;
    private WebView activityWebView;

    private CheckBox infoToggle;
    private TextView toggleText;
    private TextView tipView;

    // 宝箱窗口
    private View treasureView;
    private ImageView treasureImage;
    private TextView treasureContent;

    // 地图标记图标
    private BitmapDescriptor infoIcon;
    private BitmapDescriptor boxIcon;
    /**
     * Frames drawn around pet photos, picked by gender; maskBitmap gives the shape the photo is
     * clipped to.
     */
    private Bitmap boyBitmap;
    private Bitmap girlBitmap;
    private Bitmap maskBitmap;

    private Paint photoPaint;
    private Paint overlayPaint;

    /**
     * Overlays currently on the map for each layer, kept so they can be removed when the layer is
     * switched off.
     */
    private ArrayList<Overlay> footprintOverlays;
    private ArrayList<Overlay> infoOverlays;

    /**
     * Every marker option built for each layer, kept so a removed layer can be added back without
     * refetching.
     */
    private ArrayList<OverlayOptions> footprintOptions;
    private ArrayList<OverlayOptions> infoOptions;

    public MapActivity() {
        this.infoIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_cw_map_info);
        this.boxIcon = BitmapDescriptorFactory.fromResource(R.mipmap.icon_cw_map_box);
        // These paints get their transfer modes in onCreate.
        this.photoPaint = new Paint();
        this.overlayPaint = new Paint();
        this.footprintOverlays = new ArrayList<>();
        this.infoOverlays = new ArrayList<>();

        this.footprintOptions = new ArrayList<>();
        this.infoOptions = new ArrayList<>();

    }

    // 合成地图标记图标
    private BitmapDescriptor composeMarkerIcon(Bitmap photo, Bitmap overlay) {
        // The icon has the frame's size. The mask goes down first. The photo uses SRC_IN, so it
        // shows only where the mask has pixels. The frame uses DST_OVER, so it lands behind what
        // is already drawn.
        Bitmap composedMarkerIcon = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), overlay.getConfig());
        Rect photoSrc = new Rect(0, 0, photo.getWidth(), photo.getHeight());
        // Both the right and bottom edges use the frame's width. For a 100x120 frame the photo is
        // stretched into the square (5,5)-(95,95), whatever its aspect ratio.
        RectF photoDest = new RectF(5, 5, overlay.getWidth() - 5, overlay.getWidth() - 5);
        Canvas canvas = new Canvas(composedMarkerIcon);
        canvas.drawBitmap(maskBitmap, new Matrix(), null);
        canvas.drawBitmap(photo, photoSrc, photoDest, photoPaint);
        canvas.drawBitmap(overlay, new Matrix(), overlayPaint);
        return BitmapDescriptorFactory.fromBitmap(composedMarkerIcon);
    }

    // 将自定义地图样式从 assets 复制到应用目录
    private String prepareCustomMapStyle() {
        // The asset is copied only when files/doc/custom_config is absent, so an existing copy is
        // reused as is.
        File dir = new File(getFilesDir(), "doc");
        File configFile = new File(dir, "custom_config");
        if (configFile.exists()) {
            return configFile.getAbsolutePath();
        }
        dir.mkdirs();
        // try-with-resources closes both streams. Returning null on any error makes onCreate skip
        // the custom style.
        try (InputStream is = getAssets().open("map/custom_config");
             FileOutputStream os = new FileOutputStream(configFile)) {
            int length;
            byte[] buffer = new byte[1024];
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written copy would pass the exists() check on every later start.
            configFile.delete();
            return null;
        }
        return configFile.getAbsolutePath();
    }

    private void loadMarkers() {
        // The response holds four lists. Treasure and activity markers are not tracked in any
        // list, so switching layers never removes them.
        CandyWorldApi.getNearMyMapInfoList(new JsonResponseHandler<HomeData>(HomeData.class) {
            @Override
            public void onSuccess(int statusCode, HomeData data) {
                for (final TreasureBox treasure : data.getTreasures()) {
                    Bundle extras = new Bundle();
                    // The "imageUrl" key is what makes onMarkerClick open the treasure panel for
                    // this marker.
                    extras.putString("imageUrl", treasure.getImageUrl());
                    extras.putString("content", treasure.getContent());
                    LatLng latLng = new LatLng(treasure.getLat(), treasure.getLng());
                    OverlayOptions options = new MarkerOptions().position(latLng).icon(boxIcon).perspective(false).extraInfo(extras);
                    baiduMap.addOverlay(options);
                }
                for (ActivityItem item : data.getActivities()) {
                    final LatLng latLng = new LatLng(item.getLat(), item.getLng());
                    final Bundle extras = new Bundle();
                    extras.putString("url", item.getPageUrl());
                    // 从远程下载活动的图标
                    ApiManager.fetchCachedFile(item.getIconUrl(), new FileCallback() {
                        @Override
                        public void onComplete(String url, String path) {
                            if (path == null) {
                                return;
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The first decode only measures the image, so inSampleSize can be
                            // chosen before the pixels are decoded.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, options);
                            // Aims for a width of about 150 px. A 500 px icon gives ceil(3.33) =
                            // 4, decoded at a quarter size to 125 px; anything up to 150 px wide
                            // gives 1, full size.
                            options.inSampleSize = (int) Math.ceil(options.outWidth / 150f);
                            options.inJustDecodeBounds = false;
                            Bitmap icon = BitmapFactory.decodeFile(path, options);
                            BitmapDescriptor iconDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
                            OverlayOptions markerOptions = new MarkerOptions().position(latLng).icon(iconDescriptor).perspective(false).extraInfo(extras);
                            baiduMap.addOverlay(markerOptions);
                        }
                    });
                }
                for (Feed feed : data.getInfos()) {
                    Bundle extras = new Bundle();
                    extras.putString("infoId", feed.getInfoId());

                    LatLng latLng = new LatLng(feed.getLat(), feed.getLng());
                    // Info markers are always recorded, but added to the map only while the toggle
                    // is checked.
                    OverlayOptions markerOptions = new MarkerOptions().position(latLng).icon(infoIcon).perspective(false).extraInfo(extras);
                    infoOptions.add(markerOptions);
                    if (infoToggle.isChecked()) {
                        infoOverlays.add(baiduMap.addOverlay(markerOptions));
                    }
                }
                for (Pet pet : data.getPets()) {
                    // Pet markers carry a title and no extras, so onMarkerClick shows this text in
                    // the tip bubble.
                    final String title = pet.getNickname() + " 最近发表了一条动态，请到AR中查看";

                    final LatLng latLng = new LatLng(pet.getLat(), pet.getLng());
                    // Gender 1 selects the boy frame; any other value selects the girl frame.
                    final Bitmap photoBackground = pet.getGender() == 1 ? boyBitmap : girlBitmap;

                    ApiManager.fetchCachedFile(pet.getIconUrl(), new FileCallback() {
                        @Override
                        public void onComplete(String url, String path) {
                            if (path == null) {
                                return;
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, options);
                            // Aims for a width of about 80 px. A 320 px photo gives 4 and decodes
                            // to 80 px before it is composed into the frame.
                            options.inSampleSize = (int) Math.ceil(options.outWidth / 80f);
                            options.inJustDecodeBounds = false;
                            Bitmap photo = BitmapFactory.decodeFile(path, options);
                            BitmapDescriptor iconDescriptor = composeMarkerIcon(photo, photoBackground);
                            OverlayOptions markerOptions = new MarkerOptions().position(latLng).title(title).icon(iconDescriptor).perspective(false);
                            footprintOptions.add(markerOptions);
                            // The pet layer is shown when the toggle is unchecked, the opposite of
                            // the info layer.
                            if (!infoToggle.isChecked()) {
                                footprintOverlays.add(baiduMap.addOverlay(markerOptions));
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {

            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Hides any open pet tip bubble so it does not stay behind after its marker is removed.
        baiduMap.hideInfoWindow();
        if (isChecked) {
            toggleText.setText("附近的人");
            navigationBar.setTitle("我的足迹");
            // The tracked list is replaced with the overlays just added from every stored info
            // option.
            infoOverlays = (ArrayList) baiduMap.addOverlays(infoOptions);
            for (Overlay overlay : footprintOverlays) {
                overlay.remove();
            }
            // Cleared so a later switch does not try to remove these overlays again.
            footprintOverlays.clear();
        } else {
            toggleText.setText("我的足迹");
            navigationBar.setTitle("附近的人");
            footprintOverlays = (ArrayList) baiduMap.addOverlays(footprintOptions);
            for (Overlay overlay : infoOverlays) {
                overlay.remove();
            }
            infoOverlays.clear();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_left_image_button:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
            case R.id.navigation_right_image_button:
                Intent intent = new Intent();
                intent.setClass(MapActivity.this, InfoListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;
            case R.id.activity_cw_map_treasure_button:
                treasureView.setVisibility(View.GONE);
                break;
            case R.id.activity_cw_map_activity_button:
                activityView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static custom-style settings are applied before setContentView inflates the MapView.
        String customMapStylePath = prepareCustomMapStyle();
        if (customMapStylePath != null) {
            MapView.setMapCustomEnable(true);
            MapView.setCustomMapStylePath(customMapStylePath);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_map);
        tipView = new TextView(this);
        tipView.setLineSpacing(0, 1.1f);
        tipView.setMaxWidth(DensityUtils.dpToPx(this, 180));
        tipView.setBackgroundResource(R.drawable.cw_map_tip);
        tipView.setTextColor(Color.GRAY);
        tipView.setPadding(30, 20, 30, 50);
        findViewById(R.id.activity_cw_map_treasure_button).setOnClickListener(this);
        findViewById(R.id.activity_cw_map_activity_button).setOnClickListener(this);
        navigationBar = (NavigationBar) findViewById(R.id.navigation);
        navigationBar.setOnClickListener(this);
        infoToggle = (CheckBox) findViewById(R.id.activity_cw_map_info_button);
        infoToggle.setOnCheckedChangeListener(this);
        toggleText = (TextView) findViewById(R.id.activity_cw_map_info_button_text);
        treasureView = findViewById(R.id.activity_cw_map_treasure);
        treasureImage = (ImageView) treasureView.findViewById(R.id.activity_cw_map_treasure_image);
        treasureContent = (TextView) treasureView.findViewById(R.id.activity_cw_map_treasure_content);
        activityView = findViewById(R.id.activity_cw_map_activity);
        activityWebView = (WebView) activityView.findViewById(R.id.activity_cw_map_activity_webview);
        boyBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_cw_map_boy);
        girlBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_cw_map_girl);
        maskBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_cw_map_mask);
        photoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        mapView = (MapView) findViewById(R.id.activity_cw_map_map);
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);
        MapView.setMapCustomEnable(true);
        baiduMap = mapView.getMap();
        // The view starts tilted by -45 and at zoom 19; overlooking gestures are turned off, so
        // the user cannot change the tilt.
        MapStatus mapStatus = new MapStatus.Builder().overlook(-45).zoom(19).build();
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        baiduMap.showMapPoi(false);
        baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
        baiduMap.setOnMarkerClickListener(this);
        baiduMap.setMyLocationEnabled(true);
        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        // bd09ll is the coordinate type Baidu maps use, so fixes can go straight to
        // setMyLocationData and LatLng.
        option.setCoorType("bd09ll");
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // The direction is fixed at 100; only accuracy and position come from the fix.
                MyLocationData data = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
                baiduMap.setMyLocationData(data);
                if (firstLocation) {
                    firstLocation = false;
                    MapStatus mapStatus = new MapStatus.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).build();
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
                }
            }

            @Override
            public void onConnectHotSpotMessage(String s, int i) {

            }
        });
        // 隐藏地图自带的缩放控件或标志
        View child = mapView.getChildAt(1);
        // The child at index 1 is hidden only when it is an ImageView or ZoomControls; any other
        // view there is left visible.
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        // Runs last because its callbacks read infoToggle, the frame bitmaps and the paints set up
        // above.
        loadMarkers();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Extras are checked in order "url", "imageUrl", "infoId". Markers without extras, the pet
        // markers, fall through to the title branch. Every path returns true, consuming the tap.
        Bundle extras = marker.getExtraInfo();
        if (extras != null) {
            View view;
            if (extras.containsKey("url")) {
                String url = extras.getString("url");
                activityWebView.loadUrl(url);
                view = activityView;
            } else if (extras.containsKey("imageUrl")) {
                String imageUrl = extras.getString("imageUrl");
                String content = extras.getString("content");
                treasureContent.setText(content);
                ImageLoader.getInstance().displayImage(imageUrl, treasureImage, TorvoVexApplication.displayOptions);
                view = treasureView;
            } else if (extras.containsKey("infoId")) {
                Intent intent = new Intent();
                intent.putExtra("infoId", extras.getString("infoId"));
                intent.setClass(MapActivity.this, InfoDetailActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                // The detail screen replaces the panels, so no view is made visible.
                return true;
            } else {
                return true;
            }
            view.setVisibility(View.VISIBLE);
        } else if (marker.getTitle() != null) {
            tipView.setText(marker.getTitle());
            // The -200 vertical offset places the bubble above the marker.
            InfoWindow infoWindow = new InfoWindow(tipView, marker.getPosition(), -200);
            baiduMap.showInfoWindow(infoWindow);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop while paused and restart in onResume. The MapView lifecycle calls
        // are forwarded alongside.
        locationClient.stop();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationClient.start();
        mapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}

/*
 * Runs an AR camera screen in two phases. In the scan phase the target finder looks for image
 * targets. In the product phase one product's AR dataset is tracked, with photo, video and barrage
 * controls. onConfigure reads the intent's mode flags, onInitDone shows the scan or control views
 * once the AR engine is ready, and onTargetDetected asks the server what a detected target should
 * open. enterProduct moves between the phases: a non-empty id enters product mode, while null
 * returns to scanning and clears the node map and targets. Download progress for a product arrives
 * through EventBus, which is registered only between onResume and onPause.
 */
package com.torvovex.torvovex.activity;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torvovex.arlibrary.resource.ResourceManager;
import com.torvovex.arlibrary.resource.ScanListParser;
import com.torvovex.arlibrary.vuforia.VuforiaException;
import com.torvovex.arlibrary.vuforia.target.ImageTargets;
import com.torvovex.arlibrary.vuforia.tracking.TrackingRenderer;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.DownloadManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.BitmapUtils;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.app.Logger;
import com.torvovex.torvovex.event.DownloadEvent;
import com.torvovex.torvovex.fragment.NewScanProductFragment;
import com.torvovex.torvovex.model.ArticleItem;
import com.torvovex.torvovex.model.BarrageItem;
import com.torvovex.torvovex.model.BarrageList;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.torvovex.widget.ArcProgressView;
import com.torvovex.torvovex.widget.BarrageView;
import com.torvovex.torvovex.widget.LoadingIndicator;
import com.torvovex.torvovex.widget.ProductArView;
import com.torvovex.www.R;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vuforia.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ARScanActivity extends ImageTargets implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, ProductArView.ArLaunchListener {

    // mode
    private boolean virtualMode;
    /**
     * True while the target finder is meant to run. It is set from the intent and by switchMode,
     * and onTargetDetected and onInitDone branch on it.
     */
    private boolean scanMode;





    /**
     * Which camera the switch button last picked. It starts false and flips after each
     * switchCamera call, so the first press passes 2 and the next one passes 1.
     */
    private boolean frontCamera;

    // global views
    private LoadingIndicator loadingIndicator;

    // scan views
    private View scanView;
    private ImageButton scanBackButton;

    /**
     * Null until the first showProductCard call. onBackPressed checks it for null before reading
     * its visibility.
     */
    private View productCardContainer;

    // control views
    private View controlView;
    private ImageButton backButton;
    private ImageButton switchButton;
    private RadioGroup radioGroup;
    private RadioButton photoRadio;
    private RadioButton videoRadio;
    private ImageButton cameraButton;
    private TextView titleView;
    private TextView tipView;
    private ArcProgressView progressView;
    private BarrageView barrageView;
    private CheckBox barrageButton;

    /**
     * Taken from the intent extra "title". It is shown on the first showControlView call and used
     * as the description of saved screenshots.
     */
    private String productTitle;
    /**
     * Id of the product being tracked, and null while scanning. onStateUpdated depends on it, and
     * the barrage input screen receives it as "arId".
     */
    private String productId;
    /**
     * Product whose download this screen follows. onDownloadEvent ignores events for any product
     * not equal to it.
     */
    private VersionInfo product;


    /**
     * enterProduct resets it, and the first frame with a trackable result sets it, so the barrage
     * button is revealed once per product entry.
     */
    private boolean targetFound;

    // video recorder
    private String videoPath;

    /**
     * One instance shared by the whole class, used to map server JSON onto VersionInfo and
     * ArticleItem.
     */
    private static final Gson gson = new Gson();

    // progress
    private static long scanDuration = 10000;
    /**
     * Tick interval in ms. With scanDuration 10000, progressRunnable runs 100 ticks that each add
     * 0.01 to the arc, and the 100th tick reaches 10000 and stops the recording.
     */
    private static long progressStep = 100;
    private long elapsedTime;
    /**
     * Posts the progress ticks. stopRecording and onPause remove its pending callbacks.
     */
    private Handler handler = new Handler();
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // An exception inside a tick is printed, and no further tick is posted after it.
            try{
            elapsedTime += progressStep;
            // For example, after 25 ticks elapsedTime is 2500 and the arc shows 0.25.
            progressView.setProgress(elapsedTime * 1.0f / scanDuration);
            if (elapsedTime < scanDuration) {
                handler.postDelayed(this, progressStep);
            } else {
                stopRecording();
            }}catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    // recording
    private boolean recording;

    /**
     * Opens the article screen with the article as an extra, then finishes this activity, so
     * scanning does not resume.
     */
    private void openArticle(ArticleItem article) {
        Intent intent = new Intent();
        intent.setClass(this, ArticleActivity.class);
        intent.putExtra("article", article);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
        finish();
    }

    /**
     * Chooses by product state. State 1 only shows the tip, and state 2 swaps the AR data into the
     * running tracker. Any other state downloads the product if the app version is high enough,
     * and the download's progress then arrives in onDownloadEvent.
     */
    private void showProduct(final VersionInfo product) {
        titleView.setText(product.getTitle());
        switch (product.getState()) {
            case 1:
                tipView.setVisibility(View.VISIBLE);
                break;
            case 2:
                loadArData(product.getAppId(), true);
                break;
            default:
                // A result of zero or more means AppUtils.appVersion is at least the product's
                // minimum version. Otherwise a one-button dialog asks the user to update, and its
                // button only dismisses it.
                if(VersionInfo.compareVersions(AppUtils.appVersion, product.getMinSoftVersion()) >= 0){
                    tipView.setVisibility(View.VISIBLE);
                    // Gives this download 5 retries, counted on the product object itself.
                    product.retriesLeft = 5;
                    DownloadManager.download(product);
                }else{
                    final BounceEnter animation = new BounceEnter();
                    final NormalDialog dialog = new NormalDialog(this);
                    dialog.content("当前APP版本不支持该AR包\n" +
                            "请更新为最新版本。").btnNum(1).btnText(new String[]{"确定"}).style(NormalDialog.STYLE_TWO).showAnim(animation).show();
                    dialog.setOnBtnClickL(new OnBtnClickL[]{new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                        }
                    }});
                }
                break;
        }
    }

    /**
     * Points ResourceManager at the product's folder under CacheUtils.dataDir and loads its scan
     * list. For arId "42" the dataset is dataDir/42/regcondata/42.xml and the list is
     * dataDir/42/42.txt. With switchMode true the dataset is swapped into the running tracker;
     * otherwise only its path is set.
     */
    private void loadArData(String arId, boolean switchMode) {
        ResourceManager.setAppId(arId);
        ResourceManager.setDataDir(CacheUtils.dataDir.getAbsolutePath());
        ResourceManager.setSecret(AppUtils.udid);
        setDatasetPath(new File(CacheUtils.dataDir.getAbsolutePath(), arId + "/regcondata/" + arId + ".xml").getAbsolutePath());

        Map<String, Object> map = ScanListParser.parseScanFile(new File(CacheUtils.dataDir.getAbsolutePath(), arId + "/" + arId + ".txt").getAbsolutePath());
        // A null parse result shows a failure toast and returns before the node map and targets
        // are replaced, so their earlier values stay.
        if (map == null) {
            Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The parser's "single" entry becomes the node map and its "multiple" entry the target
        // list. The raw casts assume those types.
        setNodeMap((Map) map.get("single"));
        setTargets((ArrayList) map.get("multiple"));

        if (switchMode) {
            switchDataSet(new File(CacheUtils.dataDir.getAbsolutePath(), arId + "/regcondata/" + arId + ".xml").getAbsolutePath());
        } else {
            setDatasetPath(new File(CacheUtils.dataDir.getAbsolutePath(), arId + "/regcondata/" + arId + ".xml").getAbsolutePath());
        }
    }

    /**
     * Posts to the UI thread so the screenshot and recording callbacks can call it. It re-enables
     * the radios and camera button that a capture disabled.
     */
    private void showSaveResult(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoRadio.setEnabled(true);
                videoRadio.setEnabled(true);
                cameraButton.setEnabled(true);
                Toast.makeText(ARScanActivity.this, success ? "已保存到相册" : "保存失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The first call moves the content container out of the layout into a top-level content view,
     * above the other views. Every call replaces the "productcard" fragment. The scan view is
     * hidden by alpha, and closeProductCard and showScanView restore it.
     */
    private void showProductCard(final VersionInfo product){

        if(productCardContainer == null){
            productCardContainer = findViewById(R.id.activity_arscan_content);
            FrameLayout container = (FrameLayout) findViewById(R.id.activity_arscan);
            container.removeView(productCardContainer);
            addContentView(productCardContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        productCardContainer.setVisibility(View.VISIBLE);
        NewScanProductFragment fragment = new NewScanProductFragment();
        fragment.setCardListener(this);
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", product);
        fragment.setArguments(bundle);
        // launch() and closeProductCard() look the fragment up by this tag to remove it.
        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.present_in, android.R.animator.fade_out).replace(R.id.activity_arscan_content, fragment, "productcard").commit();

        scanView.setAlpha(0.00f);
    }

    /**
     * Records the mode and starts or stops the target finder. onTargetDetected acts only while
     * scanMode is true.
     */
    private void switchMode(boolean scanMode) {
        this.scanMode = scanMode;
        if (scanMode) {
            startTargetFinder();
        } else {
            stopTargetFinder();
        }
    }

    /**
     * Sets virtualMode before enterProduct so that enterProduct skips loadArData. showProduct then
     * either loads the data or starts its download.
     */
    private void showDownloadedProduct(final VersionInfo product) {
        this.virtualMode = true;
        this.product = product;
        enterProduct(this.product.getAppId());
        showProduct(this.product);
    }

    /**
     * Fetches the barrage list for arId. On success the view gets the new items but only scrolls
     * if the barrage checkbox is checked. A failure leaves the earlier items in place.
     */
    private void loadBarrages(String arId) {
        ApiManager.getArBarrage(arId, new JsonResponseHandler<BarrageList>(BarrageList.class) {
            @Override
            public void onSuccess(int statusCode, BarrageList response) {
                barrageView.setItems(response.getBarrages());
                if(barrageButton.isChecked())
                barrageView.start();
            }

            @Override
            public void onFailure(int statusCode, Throwable e) {

            }
        });

    }




    /**
     * Starts an external viewer for the url and restarts the target finder, so scanning is live
     * again when the user comes back.
     */
    private void openBrowser(String url) {
        Log.e("eee",url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        switchMode(true);
    }

    /**
     * A non-empty appId enters product mode: the finder stops, the scan view hides, the controls
     * show, and AR data loads unless virtualMode is set. Null or empty returns to scanning:
     * controls and barrages hide, the id and virtual flag are cleared, and the node map and
     * targets are dropped. Both paths end with resetTracking.
     */
    private void enterProduct(String appId) {

        if (appId != null && appId.length() > 0) {
            // Cleared so onStateUpdated can reveal the barrage button when this product's target
            // is first tracked.
            targetFound = false;
            switchMode(false);
            scanView.setVisibility(View.GONE);
            productId = appId;
            showControlView();
            setScanType(0);
            if(!virtualMode) {
                loadArData(productId, false);
            }
            ApiManager.reportData("1001",productId);
        } else {
            switchMode(true);
            controlView.setVisibility(View.GONE);
            barrageButton.setVisibility(View.GONE);
            barrageView.stop();
            barrageView.setVisibility(View.GONE);
            showScanView();
            setScanType(2);
            productId = null;
            virtualMode = false;
            clearProductData();
        }
        resetTracking();
    }

    private void showScanView() {
        // Later calls only make the view visible again and restore the alpha that showProductCard
        // set to 0.
        if (scanView != null) {
            scanView.setVisibility(View.VISIBLE);
            scanView.setAlpha(1.00f);
            return;
        }
        // The first call binds the scan view and its buttons, then moves the view out of the
        // layout into a top-level content view.
        scanView = findViewById(R.id.activity_arscan_scan);

        scanBackButton = (ImageButton) scanView.findViewById(R.id.activity_arscan_scan_back);
        scanBackButton.setOnClickListener(this);

        findViewById(R.id.activity_arscan_product_button).setOnClickListener(this);

        scanView.setVisibility(View.VISIBLE);
        FrameLayout container = (FrameLayout) findViewById(R.id.activity_arscan);
        container.removeView(scanView);
        addContentView(scanView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Binds the control widgets on the first call only. Until then cameraButton, the radios,
     * barrageButton and tipView are null, and onClick, startRecording and onStateUpdated use
     * them. Every call ends by reloading barrages for productId.
     */
    private void showControlView() {
        if (controlView == null) {
            controlView = findViewById(R.id.activity_arscan_control);

            titleView = (TextView) controlView.findViewById(R.id.activity_arscan_title);

            backButton = (ImageButton) controlView.findViewById(R.id.activity_arscan_back);
            backButton.setOnClickListener(this);


            barrageView = (BarrageView) controlView.findViewById(R.id.activity_arscan_control_barrage);


            barrageButton = (CheckBox) controlView.findViewById(R.id.activity_arscan_barrage_button);
            barrageButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        barrageView.setVisibility(View.VISIBLE);
                        barrageView.start();
                    }else{
                        barrageView.setVisibility(View.GONE);
                        barrageView.stop();
                    }
                }
            });
            controlView.findViewById(R.id.activity_arscan_barrage_input).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(ARScanActivity.this, BarrageInputActivity.class);
                    intent.putExtra("arId",productId);
                    // onActivityResult handles the returned text by checking for result code
                    // 12345.
                    startActivityForResult(intent,12345);
                }
            });

            // Checks the cameras for a front-facing one, and the switch button is shown only if
            // one exists. For example, a device with only a back camera hides the button.
            boolean frontCameraFound = false;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraFound = true;
                    break;
                }
            }
            switchButton = (ImageButton) controlView.findViewById(R.id.activity_arscan_switch);
            if (frontCameraFound) {
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setOnClickListener(this);
            } else {
                switchButton.setVisibility(View.GONE);
            }
            cameraButton = (ImageButton) controlView.findViewById(R.id.activity_arscan_camera);
            cameraButton.setOnClickListener(this);

            radioGroup = (RadioGroup) controlView.findViewById(R.id.activity_arscan_radio);
            radioGroup.setOnCheckedChangeListener(this);
            photoRadio = (RadioButton) radioGroup.findViewById(R.id.activity_arscan_radio_photo);
            videoRadio = (RadioButton) radioGroup.findViewById(R.id.activity_arscan_radio_video);

            progressView = (ArcProgressView) controlView.findViewById(R.id.activity_arscan_progress);
            progressView.setStrokeWidth(6);
            progressView.setColor("#FEFD70");
            progressView.setProgress(0);

            // Shows the title from the intent. launch later overwrites it with the chosen
            // product's title.
            titleView.setText(productTitle);

            tipView = (TextView) controlView.findViewById(R.id.activity_arscan_tip);
            // Kept hidden until showProduct needs to show download state.
            tipView.setVisibility(View.GONE);

            controlView.setVisibility(View.VISIBLE);
            FrameLayout container = (FrameLayout) findViewById(R.id.activity_arscan);
            // Moved out of the layout into a top-level content view, as is done for the scan view
            // and the product card.
            container.removeView(controlView);
            addContentView(controlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            controlView.setVisibility(View.VISIBLE);
        }
        loadBarrages(productId);
    }

    /**
     * Empties the node map and target list so a previous product's nodes are gone after returning
     * to scanning.
     */
    private void clearProductData() {



            setNodeMap(null);
            setTargets(null);

    }

    /**
     * Fetches product details and stores them through ProductStore, keeping the returned instance
     * so download events compare against it. On failure it falls back to a product already in
     * ProductStore, or shows a failure toast if there is none.
     */
    private void loadProductInfo() {
        ApiManager.getArProductById(productId, new JsonResponseHandler<VersionInfo>(VersionInfo.class) {
            @Override
            public void onSuccess(int statusCode, VersionInfo result) {
                product = ProductStore.putProduct(result);
                showProduct(product);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                product = ProductStore.findProduct(productId);
                if (product == null) {
                    Toast.makeText(ARScanActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                } else {
                    showProduct(product);
                }
            }
        });
    }

    @Override
    public void onInitDone(VuforiaException e) {
        // The base init runs first. After it, the loading indicator hides and the window accepts
        // touches again, undoing the flag set in onConfigure.
        super.onInitDone(e);
        loadingIndicator.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        if (scanMode) {
            // In scan mode an init error shows a network dialog, and its button also finishes the
            // activity.
            if (e != null) {
                final BounceEnter animation = new BounceEnter();
                final NormalDialog dialog = new NormalDialog(this);
                dialog.content("请检查您的网络").title("网络不可用").btnNum(1).btnText(new String[]{"确定"}).style(NormalDialog.STYLE_TWO).titleTextSize(23).showAnim(animation).show();
                dialog.setOnBtnClickL(new OnBtnClickL[]{new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        finish();
                    }
                }});
            } else {
                showScanView();
            }
        } else {
           // Outside scan mode the controls show at once. In virtual mode the product info is then
           // fetched, and its result decides whether to load or download the data.
           showControlView();
            if(virtualMode){
                loadProductInfo();
            }
        }
    }

    @Override
    public void onStateUpdated(State state) {
        super.onStateUpdated(state);
        // The productId check keeps this from running while scanning, when barrageButton may still
        // be unbound. Only the first tracked frame after enterProduct acts.
        if (productId != null && !targetFound && state.getNumTrackableResults() > 0) {
            targetFound = true;
            barrageButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the product card fragment when the user opens a product. It hides and removes the
     * card, enters product mode and then sets the title. The title comes after enterProduct
     * because showControlView binds titleView on its first call.
     */
    @Override
    public void launch(String productId, String title) {
        productCardContainer.setVisibility(View.GONE);
        Fragment fragment = getFragmentManager().findFragmentByTag("productcard");
        getFragmentManager().beginTransaction().remove(fragment).commit();

        enterProduct(productId);
        titleView.setText(title);
    }

    @Override
    public void onTargetDetected(String id) {
        // Stops the finder before the request so no more detections are handled while the entry is
        // fetched. A failed request restarts it.
        if (scanMode) {
            switchMode(false);
            ApiManager.getArEntry(id, new JsonResponseHandler<JsonObject>(JsonObject.class) {
                @Override
                public void onSuccess(int statusCode, JsonObject response) {

                            try {
                                // The entry type picks the action. openproduct shows the product
                                // card, downloadproduct enters the product and loads its data,
                                // openbrowser opens the url, and openarticle opens the article
                                // screen. Other types do nothing, and parse errors are only
                                // printed.
                                String entrytype = response.get("entrytype").getAsString();
                                if ("openproduct".equals(entrytype)) {
                                    VersionInfo product = gson.fromJson(response, VersionInfo.class);
                                    showProductCard(ProductStore.addProduct(product));
                                } else if ("downloadproduct".equals(entrytype)) {
                                    VersionInfo product = gson.fromJson(response, VersionInfo.class);
                                    showDownloadedProduct(ProductStore.putProduct(product));
                                } else if ("openbrowser".equals(entrytype)) {
                                    String url = response.get("url").getAsString();
                                    openBrowser(url);
                                } else if ("openarticle".equals(entrytype)) {
                                    ArticleItem article = gson.fromJson(response, ArticleItem.class);
                                    openArticle(article);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }




                @Override
                public void onFailure(int statusCode, Throwable error) {
                    if (error != null) error.printStackTrace();
                    switchMode(true);
                }
            });
        }
    }



    @Override
    public void startRecording(String path) {
        // Disables the photo and video radios so the mode cannot change during a recording. The
        // first progress tick comes after progressStep.
        photoRadio.setEnabled(false);
        videoRadio.setEnabled(false);
        cameraButton.setImageResource(R.drawable.button_camera_video_recording);
        elapsedTime = 0;
        handler.postDelayed(progressRunnable, progressStep);
        recording = true;
        // The base recorder starts after the progress timer is posted.
        super.startRecording(path);
    }

    /**
     * The window ignores touches until onInitDone clears the flag. AR data is loaded here only
     * when neither virtual nor scan mode is set. Virtual mode waits for product info, and scan
     * mode waits for a detection.
     */
    @Override
    protected void onConfigure() {
        super.onConfigure();
        setContentView(R.layout.activity_arscan);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        loadingIndicator = (LoadingIndicator) findViewById(R.id.loading_indicator);

        Intent intent = getIntent();
        productId = intent.getStringExtra("productId");
        productTitle = intent.getStringExtra("title");
        virtualMode = intent.getBooleanExtra("virtual", false);
        scanMode = intent.getBooleanExtra("scanMode", false);
        if(!virtualMode && !scanMode){
            loadArData(productId, false);
        }

        // Sends report "1001" for the product when the intent names one. enterProduct sends the
        // same report on later entries.
        if(productId != null){
            ApiManager.reportData("1001",productId);
        }
    }

    /**
     * Ends a recording, either from the camera button or when progress reaches scanDuration.
     * The recorder's result is shown as the save result, and only on success is the video file
     * passed to the media scanner. The camera button stays disabled until showSaveResult runs.
     */
    @Override
    public void stopRecording() {
        super.stopRecording(new TrackingRenderer.RecordingListener() {
            @Override
            public void onRecordingEnded(boolean saved) {
                showSaveResult(saved);
                if (saved) {
                    MediaScannerConnection.scanFile(ARScanActivity.this, new String[]{videoPath}, null, null);
                }
            }
        });
        // Removing the pending tick keeps progressRunnable from calling stopRecording a second
        // time after a manual stop.
        handler.removeCallbacks(progressRunnable);
        elapsedTime = 0;
        progressView.setProgress(0);
        cameraButton.setEnabled(false);
        cameraButton.setImageResource(R.drawable.button_camera_video);


        // Cleared so the next camera press in video mode starts a new recording.
        recording = false;
    }

    /**
     * Undoes showProductCard: it restores the scan view, hides and removes the card fragment, and
     * restarts the target finder.
     */
    public void closeProductCard() {

            scanView.setAlpha(1.00f);
            productCardContainer.setVisibility(View.GONE);
            Fragment fragment = getFragmentManager().findFragmentByTag("productcard");
            getFragmentManager().beginTransaction().remove(fragment).commit();
            switchMode(true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 12345 is handled. Its "content" extra becomes a new barrage, and
        // scrolling restarts.
        if(resultCode == 12345){
            String content = data.getStringExtra("content");
            BarrageItem barrage = new BarrageItem(content);
            barrageView.addItem(barrage);
            barrageView.start();
        }
    }

    @Override
    public void onBackPressed() {
            // Back first closes an open product card. In a product entered from scanning it
            // returns to scanning; otherwise the activity exits with the pop animation. scanView
            // is null when the activity opened straight into a product, so back then exits.
            if(productCardContainer != null && productCardContainer.getVisibility() == View.VISIBLE){
                closeProductCard();
            }else if(scanView != null && controlView != null && controlView.getVisibility() == View.VISIBLE){
                enterProduct(null);
            }else{
                super.onBackPressed();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
            }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Pads the group by a third of its width on the side away from the chosen option, and the
        // camera icon changes to match. For example, width 300 gives 100 px of left padding for
        // photo or right padding for video.
        switch (checkedId) {
            case R.id.activity_arscan_radio_photo:
                group.setPadding(group.getWidth() / 3, 0, 0, 0);
                cameraButton.setImageResource(R.drawable.button_camera_photo);
                break;
            case R.id.activity_arscan_radio_video:
                group.setPadding(0, 0, group.getWidth() / 3, 0);
                cameraButton.setImageResource(R.drawable.button_camera_video);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_arscan_product_button:
                Intent intent = new Intent();
                intent.setClass(ARScanActivity.this, MainTabActivity.class);
                // The extra carries the string resource id as an int, not the text.
                intent.putExtra("title",R.string.new_main_product);
                startActivity(intent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                finish();
                break;
            case R.id.activity_arscan_back:
                    // Without a scan view this falls through to the scan back case and finishes
                    // the activity.
                    if(scanView != null) {
                        enterProduct(null);
                        break;
                    }
            case R.id.activity_arscan_scan_back:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
            case R.id.activity_arscan_camera:
                // Photo mode disables the capture controls until showSaveResult, which runs
                // whether or not the image was stored.
                if (radioGroup.getCheckedRadioButtonId() == R.id.activity_arscan_radio_photo) {
                    photoRadio.setEnabled(false);
                    videoRadio.setEnabled(false);
                    cameraButton.setEnabled(false);
                    requestScreenshot(new TrackingRenderer.ScreenshotCallback() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            Bitmap combinedBitmap;
                            // For product id 1022 the screenshot gets a second frame image as well
                            // as the watermark; other products get the watermark only.
                            if("1022".equals(productId)){
                                combinedBitmap = BitmapUtils.composeFrame(bitmap, BitmapFactory.decodeResource(getResources(), R.mipmap.watermark), BitmapFactory.decodeResource(getResources(), R.mipmap.watermark_ccs));
                            }else {
                                combinedBitmap = BitmapUtils.drawWatermark(bitmap, BitmapFactory.decodeResource(getResources(), R.mipmap.watermark));
                            }
                            // insertImage returns null on failure. A non-null uri is broadcast to
                            // the media scanner, and the null check also picks the toast.
                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), combinedBitmap, "TorvoVex-" + new Date().getTime(), productTitle);
                            if (path != null) {
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.parse(path));
                                sendBroadcast(intent);
                            }
                            showSaveResult(path != null);
                        }
                    });
                } else {
                    // In video mode the same button starts or stops recording, depending on the
                    // recording flag.
                    if (recording) {
                        stopRecording();
                    } else {
                        // If the folder is missing and cannot be created, recording does not
                        // start. Files are named TorvoVex-<millis>.mp4.
                        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Video/Torvovex/");
                        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                            Logger.logError("创建目录失败");
                            return;
                        }
                        videoPath = new File(mediaStorageDir, "TorvoVex-" + new Date().getTime() + ".mp4").getAbsolutePath();
                        startRecording(videoPath);
                    }
                }
                break;
            case R.id.activity_arscan_switch:
                // toggle between the two camera facings
                if (frontCamera) {
                    switchCamera(1);
                } else {
                    switchCamera(2);
                }
                frontCamera = !frontCamera;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
       // Releases all ResourceManager resources after the base teardown.
       ResourceManager.releaseAll();
    }


    @Subscribe
    public void onDownloadEvent(DownloadEvent event) {
        // Ignores events for other products. The match uses VersionInfo.equals, so this needs the
        // instance stored by loadProductInfo or by ProductStore.
        if (!event.getProduct().equals(product)) {
            return;
        }
        // Progress is a fraction, and the cast truncates, so 0.456 shows as 45%.
        tipView.setText(String.format("加载中%d%%", (int) (product.getProgress() * 100)));
        // State 2 swaps the product's dataset into the running tracker, and any state other than 1
        // hides the tip.
        if (product.getState() == 2) {
            loadArData(product.getAppId(), true);
        }
        if(product.getState() != 1){
            tipView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Textures are released and the progress timer is stopped every time the screen pauses.
        ResourceManager.releaseTextures();
        handler.removeCallbacks(progressRunnable);
        // Registered only while resumed, so download events posted during a pause do not reach
        // this activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }
}

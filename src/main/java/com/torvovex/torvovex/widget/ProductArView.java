/*
 * Shows one AR package card: cover, texts, a circular progress bar and an action button whose
 * label and enabled state follow the package's numeric state. setProductCard stores the
 * VersionInfo and calls refresh, and every later update also goes through refresh. While the card
 * is attached, EventBus download events for the same product trigger refresh. The action button
 * either launches the package, through a listener if one is set and otherwise by starting
 * ARScanActivity, or starts a download after a version check. The delete button asks for
 * confirmation and then removes the package from ProductStore.
 */
package com.torvovex.torvovex.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.ARScanActivity;
import com.torvovex.torvovex.api.DownloadManager;
import com.torvovex.torvovex.api.ProductStore;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.event.DownloadEvent;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.www.R;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProductArView extends RelativeLayout implements View.OnClickListener {

    private TextView progressLabel;
    private ArcProgressView arcProgress;
    private ImageView coverImage;
    private TextView titleView;
    private TextView subtitleView;
    private TextView contentView;

    private Button actionButton;
    private Button deleteButton;
    private VersionInfo product;
    private Context context;

    /**
     * When set, launching a ready package goes to this listener instead of starting the scan
     * activity.
     */
    private ArLaunchListener launchListener;

    public ProductArView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.item_product_ar, this, true);
        progressLabel = (TextView) findViewById(R.id.item_product_ar_progress_label);
        arcProgress = (ArcProgressView) findViewById(R.id.item_product_ar_progress_bar);
        coverImage = (ImageView) findViewById(R.id.item_product_ar_progress_image);
        titleView = (TextView) findViewById(R.id.item_product_ar_title);
        subtitleView = (TextView) findViewById(R.id.item_product_ar_subtitle);
        contentView = (TextView) findViewById(R.id.item_product_ar_content);
        actionButton = (Button) findViewById(R.id.item_product_ar_button);
        actionButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.item_product_ar_delete);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Needs setProductCard to have run first, since it reads the stored product. setProgress runs
     * before setActionButton so that state 2 can show the delete button after setProgress has
     * hidden it.
     */
    public void refresh() {
        setProgress(product.getProgress());
        setActionButton(product.getState());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to window attachment and undone in onDetachedFromWindow, so cards
        // that are not on screen get no download events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_product_ar_button:
                // States match setActionButton: 2 is ready to use, and 0 and 3 need a download or
                // update. State 1 (downloading) has no case because the button is disabled then.
                switch (product.getState()) {
                    case 2:
                        if (launchListener != null)
                            launchListener.launch(product.getAppId(), product.getTitle());
                        else {
                            Intent intent = new Intent();
                            intent.putExtra("productId", product.getAppId());
                            intent.putExtra("title", product.getTitle());
                            intent.putExtra("license", "YOUR_AR_LICENSE_KEY");
                            intent.setClass(context, ARScanActivity.class);
                            context.startActivity(intent);
                        }
                        break;
                    case 3:
                    case 0:
                        // Downloads only when the running app version is at least the package's
                        // minimum, resetting the retry count to 5 first. Otherwise a one-button
                        // dialog appears whose button just dismisses it.
                        if (VersionInfo.compareVersions(AppUtils.appVersion, product.getMinSoftVersion()) >= 0) {
                            product.retriesLeft = 5;
                            DownloadManager.download(product);
                        } else {
                            final BounceEnter animation = new BounceEnter();
                            final NormalDialog dialog = new NormalDialog(context);
                            dialog.content("当前APP版本不支持该AR包\n请更新为最新版本。")
                                    .btnNum(1)
                                    .btnText(new String[]{"确定"})
                                    .style(NormalDialog.STYLE_TWO)
                                    .showAnim(animation)
                                    .show();
                            dialog.setOnBtnClickL(new OnBtnClickL[]{new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    dialog.dismiss();
                                }
                            }});
                        }
                        break;
                }
                break;
            case R.id.item_product_ar_delete:
                final BounceEnter animation = new BounceEnter();
                final NormalDialog dialog = new NormalDialog(context);
                dialog.content("如删除AR缓存数据\n下次使用要重新下载?")
                        .btnText("取消", "删除")
                        .style(NormalDialog.STYLE_TWO)
                        .showAnim(animation)
                        .show();
                // Handlers follow button order: the first only dismisses; the second removes the
                // product from the store and refreshes the card so the button and progress show
                // the removal.
                dialog.setOnBtnClickL(new OnBtnClickL[]{new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                }, new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        ProductStore.removeProduct(product);
                        refresh();
                    }
                }});
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(DownloadEvent event) {
        // Events arrive for every product, and only one whose product equals this card's is
        // applied. Delivery is on the main thread, so refresh can touch the views.
        if (!event.getProduct().equals(product))
            return;
        else
            refresh();
    }

    /**
     * Only state 2 makes the delete button visible; other states leave its visibility as
     * setProgress set it. An unknown state leaves the button unchanged.
     */
    public void setActionButton(int state) {
        switch (state) {
            case 0:
                this.actionButton.setText("下载");
                this.actionButton.setEnabled(true);
                break;
            case 1:
                this.actionButton.setText("正在下载");
                this.actionButton.setEnabled(false);
                break;
            case 2:
                this.actionButton.setText("使用");
                this.actionButton.setEnabled(true);
                deleteButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                this.actionButton.setText("更新");
                this.actionButton.setEnabled(true);
                break;
        }
    }

    public void setListener(ArLaunchListener listener) {
        launchListener = listener;
    }

    public void setProductCard(VersionInfo product) {
        this.product = product;
        titleView.setText(product.getTitle());
        subtitleView.setText(product.getName());
        contentView.setText(product.getDescription());
        ImageLoader.getInstance().displayImage(product.getIconUrl(), coverImage, TorvoVexApplication.displayOptions);
        refresh();
    }

    /**
     * Below 1 the delete button is hidden. Strictly between 0 and 1 the label shows the truncated
     * percentage, e.g. 0.427 gives 42. At 0 or below, and at 1 or above, the label is hidden.
     */
    public void setProgress(float progress) {
        arcProgress.setProgress(progress);
        if (!(progress >= 1.0)) {
            deleteButton.setVisibility(View.GONE);
            if (!(progress <= 0)) {
                progressLabel.setVisibility(View.VISIBLE);
                progressLabel.setText(String.format("加载中%d%%", (int) (progress * 100)));
                return;
            }
        }
        progressLabel.setVisibility(View.GONE);
    }


    /**
     * Lets a host launch a ready package itself, given its app id and title.
     */
    public interface ArLaunchListener {
        void launch(String productId, String title);
    }
}

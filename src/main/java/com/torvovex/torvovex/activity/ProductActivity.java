/*
 * Displays one product's detail, fetched through ApiManager.getSideProduct for the "productId"
 * extra, in a parallax list whose header is the cover image. The AR, buy and share buttons begin
 * disabled. They are enabled by the success callback, which also stores arId and productInfo for
 * the click handlers. The loading view shows progress, and its refresh listener retries
 * loadProduct. AR opens ScanActivity with the AR id, buy opens a purchase page in the browser, and
 * share opens ShareActivity with the product's title, description, link and cover.
 */
package com.torvovex.torvovex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.adapter.ProductInfoAdapter;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.DimenUtil;
import com.torvovex.torvovex.model.ProductDetail;
import com.torvovex.torvovex.widget.LoadingView;
import com.torvovex.torvovex.widget.ParallaxListView;
import com.torvovex.www.R;

public class ProductActivity extends BaseActivity implements View.OnClickListener {

    private ProductInfoAdapter adapter;
    /**
     * AR product id from the loaded detail; null or empty hides the AR button.
     */
    private String arId;
    private String productId;
    /**
     * Null until the first successful load. The share handler reads it, which is why share stays
     * disabled until then.
     */
    private ProductDetail productInfo;

    private ParallaxListView productList;
    private ImageView coverImage;
    private ImageButton backButton;
    private ImageButton arButton;
    private ImageButton buyButton;
    private ImageButton shareButton;
    private LoadingView loadingView;

    private void loadProduct() {
        // The loading view shows its spinner until updateState reports success or failure.
        loadingView.showLoading();
        ApiManager.getSideProduct(productId, new JsonResponseHandler<ProductDetail>(ProductDetail.class) {
            @Override
            public void onSuccess(int statusCode, ProductDetail product) {
                // On success the detail is kept for the share handler, its cover replaces the
                // placeholder, and the adapter receives it for the list rows.
                productInfo = product;
                ImageLoader.getInstance().displayImage(product.getCoverUrl(), coverImage, TorvoVexApplication.displayOptions);
                adapter.setProductInfo(product);

                arId = product.getArProductId();
                arButton.setEnabled(true);
                // The AR button is enabled on every success but shown only when an AR id exists;
                // an empty id leaves it GONE.
                arButton.setVisibility(arId == null || arId.length() == 0 ? View.GONE : View.VISIBLE);
                buyButton.setEnabled(true);
                shareButton.setEnabled(true);

                loadingView.updateState(true);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // The buttons stay disabled after a failure; the loading view's refresh listener
                // calls loadProduct again.
                loadingView.updateState(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.controlbar_ar: {
                Intent intent = new Intent();
                intent.setClass(this, ScanActivity.class);
                intent.putExtra("arId", arId);
                startActivity(intent);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
                break;
            }
            case R.id.controlbar_buy: {
                // The base URL comes from the buyUrl preference, falling back to a built-in
                // default that ends in a pid parameter. The product id and the device udid are
                // then appended; for example, id 42 gives the base, then 42, then &udid= and the
                // udid.
                String buyUrl = TorvoVexApplication.preferences.getString("buyUrl", "http://www.vendor.example/app/BuySideProduct.aspx?pid=")
                        + productId + "&udid=" + AppUtils.udid;
                Uri uri = Uri.parse(buyUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            }
            case R.id.controlbar_back: {
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
            }
            case R.id.controlbar_share: {
                Intent intent = new Intent();
                intent.setClass(this, ShareActivity.class);
                intent.putExtra("title", productInfo.getTitle());
                intent.putExtra("content", productInfo.getDescription());
                // The share link uses the loaded detail's id rather than the intent's productId,
                // under the productshareUrl preference or its built-in default.
                intent.putExtra("url", TorvoVexApplication.preferences.getString("productshareUrl", "http://www.vendor.example/app/GetArticleHtml.aspx?pid=")
                        + productInfo.getId() + "&udid=" + AppUtils.udid);
                intent.putExtra("imageUrl", productInfo.getCoverUrl());
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        productId = getIntent().getStringExtra("productId");
        productList = (ParallaxListView) findViewById(R.id.activity_product_list);
        // The header is a LinearLayout holding only the cover image, sized to
        // product_info_top_height and showing the loading placeholder until ImageLoader replaces
        // it.
        LinearLayout headerLayout = new LinearLayout(this);
        int topHeight = DimenUtil.getDimen(R.dimen.product_info_top_height);
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverImage = new ImageView(this);
        coverImage.setImageResource(R.mipmap.loading);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topHeight));
        headerLayout.addView(coverImage);
        productList.setZoomRatio(2.0);
        productList.setParallaxImageView(coverImage);
        // The header is added before setAdapter, which ListView requires on releases before API
        // level 19.
        productList.addHeaderView(headerLayout);
        adapter = new ProductInfoAdapter(this);
        productList.setAdapter(adapter);

        backButton = (ImageButton)findViewById(R.id.controlbar_back);
        backButton.setOnClickListener(this);
        arButton = (ImageButton)findViewById(R.id.controlbar_ar);
        // AR, buy and share start disabled and are enabled in loadProduct's success callback.
        arButton.setEnabled(false);
        arButton.setOnClickListener(this);
        buyButton = (ImageButton)findViewById(R.id.controlbar_buy);
        buyButton.setEnabled(false);
        buyButton.setOnClickListener(this);
        shareButton = (ImageButton)findViewById(R.id.controlbar_share);
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(this);

        loadingView = (LoadingView)findViewById(R.id.activity_product_loading);
        loadingView.setOnRefreshListener(new LoadingView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadProduct();
            }
        });

        loadProduct();

    }
}

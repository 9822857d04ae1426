/*
 * Shows a web page in a WebView, with the title and address taken from intent extras and a
 * built-in default page when the address is empty. Links open inside the same view, and the
 * navigation bar's left button closes the screen with the pop animation.
 */
package com.torvovex.torvovex.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvovex.torvovex.widget.NavigationBar;
import com.torvovex.www.R;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    private String url = "";
    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation);
        navigationBar.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.activity_web_webview);
        title = getIntent().getStringExtra("title");
        if (!"".equals(title)) navigationBar.setTitle(title);
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) webView.loadUrl("http://weixin.lumio.example/cbabout.html");
        else webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("url", url);
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Only clicks that report the left image button's id close the screen.
            case R.id.navigation_left_image_button:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
        }
    }
}

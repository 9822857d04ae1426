/*
 * Shows one article, passed in as the serialized "article" extra, as a list with a control bar.
 * onCreate wires the views and calls loadArticle. A successful load fills the adapter, the share
 * fields and the control bar buttons, then calls loadComments. Comments and likes are sent through
 * ApiManager with asynchronous handlers. The shared TorvoVexApplication.commentsChanged flag is
 * cleared before each comment load. When another screen sets it, onResume fetches the comments
 * again. videoView is only set after the first list row is tapped, so every use of it checks for
 * null.
 */
package com.torvovex.torvovex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.adapter.ArticleAdapter;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.AudioPlayer;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.app.BitmapUtils;
import com.torvovex.torvovex.model.Article;
import com.torvovex.torvovex.model.ArticleItem;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.torvovex.model.CommentList;
import com.torvovex.torvovex.widget.ControlBar;
import com.torvovex.torvovex.widget.LoadingView;
import com.torvovex.torvovex.widget.VideoView;
import com.torvovex.www.R;

public class ArticleActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Null until onItemClick handles row 0. It then holds that row's video view, which can stay
     * fullscreen over the list.
     */
    private VideoView videoView;
    private ControlBar controlBar;
    private LoadingView loadingView;
    /**
     * Covers the screen with a blurred snapshot while login or share is opened on top. onResume
     * hides it again.
     */
    private ImageView backgroundView;

    private ArticleAdapter adapter;
    /**
     * The list item passed in. Its image, AR type and side product fields drive the share image
     * and the AR, product and buy buttons. The fetched Article drives the rest.
     */
    private ArticleItem article;
    private String articleId;

    private String shareUrl;
    private String shareTitle;
    private String shareContent;
    private String shareImageUrl;

    /**
     * Set when the fetched article's first block is a video. onResume then redraws the list so the
     * video row is rebuilt after returning.
     */
    private boolean refreshOnResume;

    /**
     * Also used as the LoadingView refresh action, so a failed load can be retried.
     * updateState(true) runs only at the end of success, after the adapter and control bar are
     * filled.
     */
    private void loadArticle() {
        loadingView.showLoading();
        ApiManager.getArticle(articleId, new JsonResponseHandler<Article>(Article.class) {
            @Override
            public void onSuccess(int statusCode, Article result) {
                refreshOnResume = result.isFirstBlockVideo();

                ViewGroup listParent = (ViewGroup) listView.getParent();
                // The list's parent view takes the article's background colour, so the colour
                // shows around the list content.
                listParent.setBackgroundColor(result.getBackColorValue());

                shareContent = result.getSummary();
                shareTitle = result.getTitle();
                // The share link is the "shareUrl" preference, or the built-in default, followed
                // by the article id and the device udid. For id 42 it ends in "42&udid=" plus the
                // udid.
                shareUrl = TorvoVexApplication.preferences.getString("shareUrl",
                        "http://share.example/app/GetArticleHtml.aspx?aid=") + articleId + "&udid=" + AppUtils.udid;
                shareImageUrl = article.getImageUrl();

                adapter.setInfos(result);

                controlBar.setSupport(result.isLiked());
                // The bar was disabled in onCreate. It is enabled only here, once the share fields
                // and like state are filled.
                controlBar.setEnabled(true);

                controlBar.setButtonVisibility(R.id.controlbar_ar, article.hasArType() ? View.VISIBLE : View.GONE);
                controlBar.setButtonVisibility(R.id.controlbar_product, article.hasSideProductId() ? View.VISIBLE : View.GONE);
                controlBar.setButtonVisibility(R.id.controlbar_comment, result.isShowComment() ? View.VISIBLE : View.GONE);
                controlBar.setButtonVisibility(R.id.controlbar_buy, article.hasSideProductUrl() ? View.VISIBLE : View.GONE);

                // Comments are requested only after the article succeeds, so the adapter already
                // has the article info when they arrive.
                loadComments();

                loadingView.updateState(true);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                loadingView.updateState(false);
            }
        });
    }

    /**
     * support is the new state, read from whichever view was tapped. A user with a nickname sees
     * the change at once on both views, and the like request's result is ignored. Without a
     * nickname, both views are reset to false and the login screen opens instead.
     */
    private void toggleSupport(boolean support) {
        if (TorvoVexApplication.user.hasNickname()) {
            controlBar.setSupport(support);
            if (videoView != null)
                videoView.setSupport(support);
            ApiManager.likeArticle(articleId, support, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
                @Override
                public void onSuccess(int statusCode, BaseResponse result) {
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                }
            });
        } else {
            AudioPlayer.pause();
            controlBar.setSupport(false);
            if (videoView != null)
                videoView.setSupport(false);

            // The blur is taken from the decor view before login opens, and stays visible until
            // onResume hides it.
            backgroundView.setImageBitmap(BitmapUtils.blurViewSnapshot(getWindow().getDecorView(), this));
            backgroundView.setVisibility(View.VISIBLE);

            Intent intent = new Intent();
            intent.setClass(this, PhoneLoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The flag is cleared before the request, so onResume does not reload again unless another
     * screen sets it. A failed load leaves the current comments in place.
     */
    private void loadComments() {
        TorvoVexApplication.commentsChanged = false;
        ApiManager.getComments(articleId, null, new JsonResponseHandler<CommentList>(CommentList.class) {
            @Override
            public void onSuccess(int statusCode, CommentList result) {
                adapter.setComments(result);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A back press while the video is fullscreen only leaves fullscreen. Otherwise the screen
        // closes with the pop animation.
        if (videoView != null && videoView.isFullscreen()) {
            videoView.setFullscreen(false, null);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int id = view.getId();
        switch (id) {
            // This button belongs to the fullscreen video view, which is registered for clicks in
            // onItemClick.
            case R.id.activity_video_top_support:
                if (videoView != null)
                    toggleSupport(videoView.getSupport());
                return;
            case R.id.activity_video_top_share:
            case R.id.controlbar_share:
                intent = new Intent();
                intent.setClass(this, ShareActivity.class);
                intent.putExtra("title", shareTitle);
                intent.putExtra("content", shareContent);
                intent.putExtra("url", shareUrl);
                intent.putExtra("imageUrl", shareImageUrl);
                startActivity(intent);
                // The blurred snapshot covers this screen until onResume hides it on return.
                backgroundView.setImageBitmap(BitmapUtils.blurViewSnapshot(getWindow().getDecorView(), this));
                backgroundView.setVisibility(View.VISIBLE);
                return;
            case R.id.controlbar_comment:
                intent = new Intent();
                intent.setClass(this, CommentActivity.class);
                intent.putExtra("articleId", articleId);
                // Cases that break share the startActivity and push animation after the switch.
                // Cases that return handle their own navigation.
                break;
            case R.id.controlbar_ar:
                intent = new Intent();
                intent.setClass(this, ARScanActivity.class);
                intent.putExtra("productId", article.getArProductId());
                intent.putExtra("virtual", true);
                break;
            case R.id.controlbar_product:
                intent = new Intent();
                intent.setClass(this, ProductActivity.class);
                intent.putExtra("productId", article.getSideProductId());
                break;
            case R.id.controlbar_back:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                return;
            case R.id.controlbar_buy:
                // The buy button is visible only when the article has a side product URL. That URL
                // opens in an external viewer.
                Uri uri = Uri.parse(article.getSideProductUrl());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            case R.id.controlbar_support:
                toggleSupport(controlBar.getSupport());
                return;
            default:
                return;
        }
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // Keeps the screen on while the article, which may contain video, is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The "article" extra must be present. The article id and the button flags are read from
        // it.
        article = (ArticleItem) getIntent().getSerializableExtra("article");
        articleId = article.getId();

        listView = (ListView) findViewById(R.id.activity_article_list);
        adapter = new ArticleAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        controlBar = (ControlBar) findViewById(R.id.activity_article_control_bar);
        controlBar.setListView(listView);
        controlBar.setOnClickListener(this);
        // Buy stays hidden and the bar disabled until loadArticle succeeds and sets the real
        // visibility.
        controlBar.setButtonVisibility(R.id.controlbar_buy, View.GONE);
        controlBar.setEnabled(false);

        backgroundView = (ImageView) findViewById(R.id.activity_article_background);
        loadingView = (LoadingView) findViewById(R.id.activity_article_loading);
        loadingView.setOnRefreshListener(new LoadingView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadArticle();
            }
        });
        TorvoVexApplication.commentsChanged = false;
        loadArticle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioPlayer.release();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 holds the article info with the video, and tapping it goes fullscreen with the
        // current like state. Any other row opens the full comment screen.
        if (position == 0) {
            videoView = (VideoView) view.findViewById(R.id.item_article_info_video);
            videoView.setFullscreen(true, this);
            videoView.setOnClickListener(this);
            videoView.setSupport(controlBar.getSupport());
        } else {
            Intent intent = new Intent();
            intent.setClass(this, CommentActivity.class);
            intent.putExtra("articleId", articleId);
            startActivity(intent);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the blurred cover left by login or share when the user returns.
        backgroundView.setVisibility(View.GONE);
        if (refreshOnResume)
            adapter.notifyDataSetChanged();
        // Set elsewhere when comments change, for example by CommentActivity, so the list is
        // refreshed only when needed.
        if (TorvoVexApplication.commentsChanged)
            loadComments();
    }

}

/*
 * Shows the home article list with pull-to-refresh and paging. onRefresh fetches the first page
 * and replaces the list. Reaching the last row while the list is idle calls loadMore, which
 * fetches the next page. Both share the loading flag, which is set before each request and cleared
 * in onFinish, so only one request runs at a time. The view tree is inflated once and kept in
 * rootView, and tapping a row opens ArticleActivity with that article.
 */
package com.torvovex.torvovex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baoyz.widget.PullRefreshLayout;
import com.torvovex.torvovex.adapter.ArticleListAdapter;
import com.torvovex.torvovex.activity.ArticleActivity;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.ArticleItem;
import com.torvovex.torvovex.model.ArticleList;
import com.torvovex.torvovex.widget.ArcLoadingDrawable;
import com.torvovex.www.R;

public class HomeFragment extends BaseFragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PullRefreshLayout.OnRefreshListener {

    private View rootView;

    private PullRefreshLayout refreshLayout;

    private ListView listView;
    private ArticleListAdapter adapter;

    /**
     * One past the last visible row, refreshed on every scroll; with the first visible row at 10
     * and 5 rows shown it is 15, which equals a count of 15 exactly when the last row is on
     * screen.
     */
    private int visibleEnd;
    /**
     * True while a page request is in flight; a second refresh or load during that time is
     * ignored, not queued.
     */
    private boolean loading;

    private void loadMore() {
        if (loading) {
            return;
        }

        // Stops paging without a request once the current list reports isEnd.
        if (adapter.getArticles().isEnd()) {
            return;
        }

        loading = true;
        // The last article id is the paging cursor; onRefresh() passes an empty id and true instead.
        ApiManager.getHomePage(adapter.getArticles().getLastArticleId(),
                new JsonResponseHandler<ArticleList>(ArticleList.class) {

            @Override
            public void onSuccess(int statusCode, ArticleList response) {
                adapter.updateArticles(response, false);
            }

            @Override
            public void onFinish() {
                refreshLayout.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {}
        });
    }

    @Override
    public void onRefresh() {
        if (loading) {
            return;
        }

        loading = true;
        ApiManager.getHomePage("", new JsonResponseHandler<ArticleList>(ArticleList.class) {

            @Override
            public void onSuccess(int statusCode, ArticleList response) {
                adapter.updateArticles(response, true);
            }

            @Override
            public void onFinish() {
                refreshLayout.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {}
        });
    }

    @Override
    public void scrollToTop() {
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls reuse the first view, so setup and the first load run once per fragment
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);

            refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.fragment_home_refreshable);
            refreshLayout.setOnRefreshListener(this);
            // 下拉刷新圈
            refreshLayout.setRefreshDrawable(new ArcLoadingDrawable(rootView.getContext(), refreshLayout));

            adapter = new ArticleListAdapter(inflater.getContext(), null);
            listView = (ListView) rootView.findViewById(R.id.fragment_home_listview);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(this);
            listView.setOnItemClickListener(this);

            // The first page loads as soon as the views exist.
            onRefresh();
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArticleItem articleItem = adapter.getArticle(position) ;

        Intent intent = new Intent();
        intent.setClass(getActivity(), ArticleActivity.class);
        intent.putExtra("article", articleItem);
        startActivity(intent);
        // Slides the new screen in with the push animations.
        getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        visibleEnd = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // only when the last item is visible
        if (visibleEnd == adapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
            loadMore();
        }
    }

}

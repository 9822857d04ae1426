/*
 * Lists the infos published by the pet in the "petId" extra, with pull-to-refresh and loading of
 * more rows on scroll. Both paths go through loadList. A refresh passes an empty id for the first
 * page, while reaching the end of the list passes the adapter's last info id. A single loading
 * flag stops a second request from starting until onFinish clears it. Tapping a row opens
 * InfoDetailActivity. An EventBus Action of type 0, which InfoDetailActivity posts after deleting
 * an info, is handed to adapter.filter.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baoyz.widget.PullRefreshLayout;
import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.widget.ArcLoadingDrawable;
import com.torvovex.torvovex.widget.NavigationBar;
import com.torvovex.candyworld.adapter.InfoListAdapter;
import com.torvovex.candyworld.event.Action;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Feed;
import com.torvovex.candyworld.model.PetFeed;
import com.torvovex.www.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Published infos for the "petId" extra, paged by passing adapter.getLastInfoId() as the cursor.
 */
public class InfoListActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PullRefreshLayout.OnRefreshListener {

    private NavigationBar navigationBar;
    private ListView listView;
    private InfoListAdapter adapter;
    private String petId;
    private PullRefreshLayout refreshLayout;
    /**
     * Index one past the last visible row, updated on every scroll. It equals adapter.getCount()
     * once the final row is on screen.
     */
    private int lastVisible;
    /**
     * Set when a request starts and cleared in its onFinish. Refresh and load-more share this
     * flag, so only one of them runs at a time.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_infolist);

        Intent intent = getIntent();
        petId = intent.getStringExtra("petId");

        navigationBar = (NavigationBar) findViewById(R.id.navigation);
        navigationBar.setOnClickListener(this);
        // The title is set only when a petId was passed; otherwise the bar's title is left
        // untouched.
        if (petId != null)
            navigationBar.setTitle("Ta的动态");

        refreshLayout = (PullRefreshLayout) findViewById(R.id.activity_cw_infolist_refreshable);
        refreshLayout.setRefreshDrawable(new ArcLoadingDrawable(this, this.refreshLayout));
        refreshLayout.setOnRefreshListener(this);

        adapter = new InfoListAdapter(this);
        listView = (ListView) findViewById(R.id.activity_cw_infolist_list);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        loadList(petId, "");
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {
        // A refresh restarts from the first page with an empty cursor. It is dropped while a
        // load-more is still running.
        loadList(petId, "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_left_image_button:
                // 关闭
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfoEvent(Action action) {
        // Only type 0 is handled; the action's text is what the adapter filters on.
        if (action.getType() == 0)
            adapter.filter(action.getText());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter position maps straight to an item, because the list has no header rows.
        Feed info = adapter.getItemAt(position);
        Intent intent = new Intent();
        intent.putExtra("infoId", info.getInfoId());
        intent.setClass(this, InfoDetailActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // More rows load only when the last row is visible, the adapter reports more pages, and
        // scrolling has stopped. For example, with 20 rows, firstVisibleItem 15 and
        // visibleItemCount 5, lastVisible is 20, and an idle state requests the page after
        // getLastInfoId().
        if (lastVisible == adapter.getCount() && !adapter.isComplete()) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                loadList(petId, adapter.getLastInfoId());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The sum runs one past the last visible index. Rows 15 to 19 give 20, which is then
        // compared with the adapter's count.
        lastVisible = firstVisibleItem + visibleItemCount;
    }

    private void loadList(String petId, final String lastInfoId) {
        if (!loading) {
            loading = true;
            CandyWorldApi.getUserPublishInfoList(
                    petId,
                    lastInfoId,
                    new JsonResponseHandler<PetFeed>(PetFeed.class) {
                        @Override
                        public void onFinish() {
                            // The spinner is stopped for load-more requests too, which is harmless
                            // when no pull was in progress.
                            refreshLayout.setRefreshing(false);
                            loading = false;
                        }

                        @Override
                        public void onSuccess(int statusCode, PetFeed list) {
                            // A null or empty id marks a first page, so setInfoList receives
                            // true only in that case.
                            adapter.setInfoList(list, lastInfoId == null || lastInfoId.length() == 0);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable throwable) {
                        }
                    });
        }
    }
}

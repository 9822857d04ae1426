/*
 * Lists system notices in pages fetched through ApiManager.getSystemMessages. onCreate requests
 * the first page with an empty id. When the list settles with its last row visible, the next page
 * is requested using the adapter's last notice id. isLoading keeps one request in flight and is
 * reset in onFinish. Tapping a notice opens an image viewer or the browser, depending on its entry
 * type.
 */
package com.torvovex.torvovex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvovex.candyworld.activity.ImageActivity;
import com.torvovex.torvovex.adapter.NoticeAdapter;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.MessageList;
import com.torvovex.torvovex.model.NoticeItem;
import com.torvovex.www.R;

public class NoticeActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Set when a request starts and cleared in onFinish whether it succeeded or failed, so
     * overlapping scroll triggers are ignored.
     */
    private boolean isLoading;
    /**
     * One past the last visible row, written by onScroll; it equals the adapter count when the
     * last row is on screen.
     */
    private int lastVisibleIndex;

    private ListView listView;
    private NoticeAdapter adapter;

    private void loadNotices(final String lastNoticeId) {
        if (isLoading)
            return;
        isLoading = true;
        ApiManager.getSystemMessages(lastNoticeId, new JsonResponseHandler<MessageList>(MessageList.class) {
            @Override
            public void onFinish() {
                NoticeActivity.this.isLoading = false;
            }

            @Override
            public void onSuccess(int statusCode, MessageList messages) {
                // The second argument is true only when no last id was sent, marking the response
                // as the first page.
                adapter.setNotices(messages, lastNoticeId == null || lastNoticeId.length() == 0);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                Toast.makeText(NoticeActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navigation_left_image_button: {
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notice);
        findViewById(R.id.navigation).setOnClickListener(this);

        adapter = new NoticeAdapter(this, null);
        listView = (ListView) findViewById(R.id.activity_notice_list);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        // The label goes into the list's parent so that setEmptyView can show it while the adapter
        // has no rows; it starts hidden.
        TextView emptyView = new TextView(this);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setText("没有消息");
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);

        // An empty id requests the first page.
        loadNotices("");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NoticeItem item = adapter.getNotice(position);
        String entryType = item.getEntryType();
        Intent intent;
        // openimage opens ImageActivity with the notice's image url and title, and openbrowser
        // opens its link with ACTION_VIEW. Any other entry type returns without navigating or
        // animating.
        if ("openimage".equals(entryType)){
            intent = new Intent(NoticeActivity.this, ImageActivity.class);
            intent.putExtra("url", item.getImageUrl());
            intent.putExtra("title", item.getTitle());
        } else if ("openbrowser".equals(entryType)) {
            Uri uri = Uri.parse(item.getLinkUrl());
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else
            return;
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 5 with 10 visible rows gives 15, matching a count of 15 when
        // the bottom row is shown.
        lastVisibleIndex = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Only an idle list at its end triggers a request, so each settled scroll to the bottom
        // asks for one more page.
        if (lastVisibleIndex == adapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
            loadNotices(adapter.getNotices().getLastId());
        }
    }
}

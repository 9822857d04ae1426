/*
 * Shows the user's replies as a paged list loaded through ApiManager.getMyReplies. onCreate asks
 * for the first page with an empty id. When the list settles with its last row on screen, the next
 * page is requested with the adapter's last comment id. isLoading allows one request at a time and
 * is cleared in onFinish. Tapping a row opens ArticleActivity for that comment's article.
 */
package com.torvovex.torvovex.activity;

import android.content.Intent;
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

import com.torvovex.torvovex.adapter.CommentListAdapter;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.ArticleItem;
import com.torvovex.torvovex.model.CommentList;
import com.torvovex.www.R;

public class MessageActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * True from the moment a request is sent until its onFinish callback, so scroll events during
     * a load cannot start a second request.
     */
    private boolean isLoading;
    /**
     * One past the last visible row position, kept by onScroll and compared with the adapter count
     * to detect the end of the list.
     */
    private int lastVisibleIndex;
    private CommentListAdapter adapter;
    private ListView listView;

    private void loadMessages(final String lastId) {
        if (isLoading)
            return;
        isLoading = true;
        ApiManager.getMyReplies(lastId, new JsonResponseHandler<CommentList>(CommentList.class) {
            @Override
            public void onFinish() {
                MessageActivity.this.isLoading = false;
            }

            @Override
            public void onSuccess(int statusCode, CommentList comments) {
                // The flag is true only for the first-page request (null or empty lastId), which
                // lets the adapter treat it differently from a following page.
                adapter.updateComments(comments, lastId == null || lastId.length() == 0);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                Toast.makeText(MessageActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.navigation_left_image_button) {
            finish();
            overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);
        findViewById(R.id.navigation).setOnClickListener(this);

        adapter = new CommentListAdapter(this, true);
        listView = (ListView) findViewById(R.id.activity_message_list);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        // The empty-state label is added to the list's parent because setEmptyView only toggles
        // the visibility of a view that is already in the layout; it starts hidden.
        TextView emptyView = new TextView(this);
        emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView.setText("没有消息");
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);

        loadMessages("");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ArticleItem article = new ArticleItem(adapter.getComment(position).getArticleId());
        Intent intent = new Intent();
        intent.setClass(this, ArticleActivity.class);
        intent.putExtra("article", article);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with rows 10 to 17 visible, firstVisibleItem is 10 and visibleItemCount is 8,
        // giving 18, which equals an adapter count of 18 when the last row shows.
        lastVisibleIndex = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Requesting only on SCROLL_STATE_IDLE gives one request per settled scroll rather than
        // one per scroll event.
        if (lastVisibleIndex == adapter.getCount() && scrollState == SCROLL_STATE_IDLE) {
            loadMessages(adapter.getComments().getLastCid());
        }
    }
}

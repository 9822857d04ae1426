/*
 * Shows one published info, identified by the "infoId" and optional "commentId" extras, through
 * InfoAdapter. It turns the adapter's InfoListener callbacks into navigation and API calls.
 * Comment and reply taps open InputActivity with type 1 or 2, avatars open UserActivity, images
 * open ImageActivity, and the talk action opens ChatActivity. New comments come back as an
 * EventBus Action of type 1, which the adapter appends. Deleting an info posts an Action of type
 * 0, which InfoListActivity hands to its adapter's filter.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.candyworld.adapter.InfoAdapter;
import com.torvovex.candyworld.event.Action;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Comment;
import com.torvovex.candyworld.model.Feed;
import com.torvovex.www.R;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InfoDetailActivity extends BaseActivity implements View.OnClickListener, InfoAdapter.InfoListener {

    private InfoAdapter adapter;
    private ListView listView;
    /**
     * Both ids are read only from the launching intent and passed to getPublishInfo. infoId is
     * also forwarded when replying to a comment.
     */
    private String infoId, commentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_info_detail);

        Intent intent = getIntent();
        infoId = intent.getStringExtra("infoId");
        commentId = intent.getStringExtra("commentId");

        View navigationView = findViewById(R.id.navigation);
        navigationView.setOnClickListener(this);

        adapter = new InfoAdapter(this);
        adapter.setListener(this);

        listView = (ListView) findViewById(R.id.activity_cw_info_detail_list);
        listView.setAdapter(adapter);

        // The info is fetched once. This screen has no refresh or paging.
        loadInfo(infoId, commentId);

        // The activity stays registered until onDestroy, so comment events posted while it is in
        // the background still update the adapter.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfoEvent(Action action) {
        if (action.getType() == 1)
            adapter.addComment(action.getTarget());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_left_image_button:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
        }
    }

    @Override
    public void onReplyClick(Comment comment) {
        Intent intent = new Intent();
        intent.setClass(this, InputActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("infoId", infoId);
        intent.putExtra("commentId", comment.getCommentId());
        intent.putExtra("replyPetNickname", comment.getCommentPetNickname());
        intent.putExtra("replyPetId", comment.getCommentPetId());
        startActivity(intent);
    }

    @Override
    public void onUserClick(String petId) {
        Intent intent = new Intent();
        intent.setClass(this, UserActivity.class);
        intent.putExtra("petId", petId);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onTalkClick(String petId, String nickname) {
        Intent intent = new Intent();
        intent.setClass(this, ChatActivity.class);
        intent.putExtra("nickname", nickname);
        intent.putExtra("petId", petId);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onLikeChanged(String infoId, boolean like) {
        adapter.setLiked(like);
        CandyWorldApi.setInfoLiked(
                infoId,
                like,
                new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(int statusCode, BaseResponse response) {
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                    }
                });
    }

    @Override
    public void onImageClick(String url) {
        Intent intent = new Intent();
        intent.setClass(this, ImageActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onMoreClick(final String infoId, final boolean isOwn) {
        // The sheet has a single item whose label depends on isOwn. Position 0 therefore means
        // delete for the user's own info and report otherwise.
        final String[] stringItems = {isOwn ? "删除" : "举报"};
        final ActionSheetDialog dialog = new ActionSheetDialog(this, stringItems, null);
        dialog.isTitleShow(false).show();

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                switch (position) {
                    case 0:
                        if (isOwn) {
                            // Only an ok response posts an Action of type 0 for this infoId, which
                            // list screens use to filter the item out.
                            CandyWorldApi.deletePublishInfo(infoId, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
                                @Override
                                public void onSuccess(int statusCode, BaseResponse response) {
                                    if (response.isOk())
                                        EventBus.getDefault().post(new Action(infoId, 0));
                                }

                                @Override
                                public void onFailure(int statusCode, Throwable throwable) {
                                }
                            });
                            // The activity finishes as soon as the delete request is issued,
                            // without waiting for its response.
                            InfoDetailActivity.this.finish();
                        }
                        else {
                            // A report gives feedback only through a toast on an ok response; a
                            // failure shows nothing.
                            CandyWorldApi.reportInfo(infoId, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
                                @Override
                                public void onSuccess(int statusCode, BaseResponse response) {
                                    if (response.isOk())
                                        Toast.makeText(InfoDetailActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, Throwable throwable) {
                                }
                            });
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onCommentClick(String infoId) {
        Intent intent = new Intent();
        intent.setClass(this, InputActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("infoId", infoId);
        startActivity(intent);
    }

    @Override
    public void onCommentUserClick(String petId) {
        Intent intent = new Intent();
        intent.setClass(this, UserActivity.class);
        intent.putExtra("petId", petId);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * A success that carries a null Feed leaves the adapter unchanged, and failures are ignored.
     */
    private void loadInfo(String infoId, String commentId) {
        CandyWorldApi.getPublishInfo(
                infoId,
                commentId,
                new JsonResponseHandler<Feed>(Feed.class) {
                    @Override
                    public void onSuccess(int statusCode, Feed content) {
                        if (content != null)
                            adapter.setInfo(content);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable throwable) {
                    }
                });
    }
}

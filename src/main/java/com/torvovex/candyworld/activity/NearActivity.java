/*
 * Shows a feed of published items for one pet, passed in as the petId extra, plus a collapsible
 * horizontal strip of other pets. onCreate loads both the strip and the starting pet's feed, and
 * tapping a strip entry loads that pet's feed into the same adapter. The feed adapter calls back
 * through InfoAdapter.InfoListener for replies, comments, likes, images, profiles, chat and the
 * more menu, and each callback opens another screen or sends an API request. Comment events from
 * the bus are added to the feed adapter. The show button opens the strip, and any scrolling of the
 * feed closes it again.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.candyworld.adapter.InfoAdapter;
import com.torvovex.candyworld.adapter.InfoDetailAdapter;
import com.torvovex.candyworld.adapter.NearPetAdapter;
import com.torvovex.candyworld.event.Action;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Comment;
import com.torvovex.candyworld.model.PetFeed;
import com.torvovex.candyworld.model.PetList;
import com.torvovex.candyworld.widget.HorizontalListView;
import com.torvovex.www.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NearActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, InfoAdapter.InfoListener {

    private ListView nearList;
    private HorizontalListView horizontalList;
    private InfoDetailAdapter nearAdapter;
    private NearPetAdapter horizontalAdapter;
    private Button showButton;
    /**
     * The pet whose feed is loaded first. A null extra is passed to the API as it is.
     */
    private String petId;

    /**
     * Fills the strip. A null or failed result leaves the current strip unchanged.
     */
    private void loadHorizontalItems(String petId) {
        CandyWorldApi.getNearPublishInfoPetList(petId, new JsonResponseHandler<PetList>(PetList.class) {

            @Override
            public void onSuccess(int statusCode, PetList petList) {
                if (petList != null)
                    horizontalAdapter.setPetList(petList);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }
        });
    }

    /**
     * Used both in onCreate and on strip taps. If two requests overlap, whichever is answered last
     * sets the feed, and a null or failed result leaves the feed unchanged.
     */
    private void loadPetFeed(String petId) {
        CandyWorldApi.getNearPublishInfoByPet(petId, new JsonResponseHandler<PetFeed>(PetFeed.class) {

            @Override
            public void onSuccess(int statusCode, PetFeed petFeed) {
                if (petFeed != null)
                    nearAdapter.setInfoList(petFeed);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }
        });
    }

    @Override
    public void onReplyClick(Comment comment) {
        // Type 2 opens the input screen as a reply, carrying the comment and the pet being replied
        // to. onCommentClick uses type 1 with only the info id.
        Intent intent = new Intent();
        intent.setClass(this, InputActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("infoId", comment.getInfoId());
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
    public void onLikeChanged(final String infoId, boolean liked) {
        // The adapter shows the new like state before the request is sent, and neither callback
        // changes it afterwards.
        nearAdapter.setLiked(infoId, liked);

        CandyWorldApi.setInfoLiked(infoId, liked, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

            @Override
            public void onSuccess(int statusCode, BaseResponse baseResponse) {

            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }
        });
    }

    @Override
    public void onImageClick(String src) {
        Intent intent = new Intent();
        intent.setClass(this, ImageActivity.class);
        intent.putExtra("url", src);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onMoreClick(final String infoId, boolean isMine) {
        // A one-item action sheet. Position 0 is the only case handled, and it sends a report for
        // infoId.
        final String[] items = {"举报"};
        final ActionSheetDialog dialog = new ActionSheetDialog(this, items, null);
        dialog.isTitleShow(false).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {

            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed first, so the sheet closes whatever the request does.
                dialog.dismiss();

                switch (position) {
                    case 0:
                        CandyWorldApi.reportInfo(infoId, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

                            @Override
                            public void onSuccess(int statusCode, BaseResponse baseResponse) {
                                // A toast appears only when the server answers OK. Other answers
                                // and failures are silent.
                                if (baseResponse.isOk())
                                    Toast.makeText(NearActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable error) {

                            }
                        });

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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigation_left_image_button:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);

                break;

            // Opens the strip by swapping it in for the show button; onScrollStateChanged swaps
            // them back.
            case R.id.activity_cw_near_show:
                showButton.setVisibility(View.GONE);
                horizontalList.setVisibility(View.VISIBLE);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_near);

        petId = getIntent().getStringExtra("petId");

        findViewById(R.id.navigation).setOnClickListener(this);

        showButton = (Button) findViewById(R.id.activity_cw_near_show);
        showButton.setOnClickListener(this);

        nearList = (ListView) findViewById(R.id.activity_cw_near_listview);
        nearAdapter = new InfoDetailAdapter(this);
        nearAdapter.setListener(this);
        nearList.setAdapter(nearAdapter);
        // Only scroll state changes are used, to collapse the strip; onScroll is empty.
        nearList.setOnScrollListener(this);

        horizontalList = (HorizontalListView) findViewById(R.id.activity_cw_near_horziontallistview);
        horizontalAdapter = new NearPetAdapter(this);
        horizontalList.setAdapter(horizontalAdapter);
        horizontalList.setOnItemClickListener(this);

        // The two requests are independent, so either response can arrive first.
        loadHorizontalItems(petId);
        loadPetFeed(petId);

        // Registered for Action events and unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfoEvent(Action action) {
        // Only type 1 actions are used, and their target is added as a comment; other types are
        // ignored.
        if (action.getType() == 1)
            nearAdapter.addComment(action.getTarget());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the horizontal list has this item listener, so the position always indexes the
        // strip adapter.
        loadPetFeed(horizontalAdapter.getPetAt(position).getPetId());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scrolling collapses the pet strip back to the show button
        if (showButton.getVisibility() == View.GONE) {
            showButton.setVisibility(View.VISIBLE);
            horizontalList.setVisibility(View.GONE);
        }
    }
}

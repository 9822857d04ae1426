/*
 * Shows two paged lists on one screen, switched by a tab group: comment messages and private
 * chats. Each list has its own adapter, loading flag and scroll-end counter. onCreate requests the
 * first page of both lists, scroll callbacks request later pages using the adapter's last id as
 * the cursor, and bus events reload a first page. When a page arrives for the hidden tab, that
 * tab's flag view is shown if its adapter has unread items, and selecting the tab hides the flag
 * again. Tapping a row marks it read and opens a chat, task result or info detail screen.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.candyworld.adapter.MessageAdapter;
import com.torvovex.candyworld.event.Counter;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.CommentList;
import com.torvovex.candyworld.model.Message;
import com.torvovex.www.R;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, MessageAdapter.OnMessageClickListener {

    /**
     * Unread markers for the two tabs. Only a load that completes while that tab's list is hidden
     * makes one visible.
     */
    private View messageFlag;
    private View chatFlag;
    private ListView messageList;
    private ListView chatList;
    private MessageAdapter messageAdapter;
    private MessageAdapter chatAdapter;
    /**
     * Set while a request for that list is in flight and cleared in onFinish, so scroll and bus
     * triggers never overlap two requests for the same list.
     */
    private boolean loadingMessages;
    private boolean loadingChats;
    /**
     * Index just past the last visible row of each list. onScroll records it, and
     * onScrollStateChanged compares it with the adapter count.
     */
    private int messageScrollEnd;
    private int chatScrollEnd;

    /**
     * lastId is the paging cursor. An empty or null id loads the first page, and any other id
     * continues from it. A call made while a load is running is dropped, not queued.
     */
    private void loadMessages(final String lastId) {
        if (loadingMessages) return;
        loadingMessages = true;

        CandyWorldApi.getCommentsList(lastId, new JsonResponseHandler<CommentList>(CommentList.class) {

            @Override
            public void onFinish() {
                loadingMessages = false;
            }

            @Override
            public void onSuccess(int statusCode, CommentList commentList) {
                // An empty id means the first page, which replaces the list
                messageAdapter.setMessageList(commentList, lastId == null || lastId.length() == 0);
                // The flag is raised only while the messages list is hidden, for example when a
                // refresh arrives while the chat tab is selected.
                if (messageList.getVisibility() == View.GONE)
                    messageFlag.setVisibility(messageAdapter.hasUnread() ? View.VISIBLE : View.GONE);
            }

            // A failed load leaves both the list and the flag as they were.
            @Override
            public void onFailure(int statusCode, Throwable error) {

            }
        });
    }

    /**
     * Follows the same paging and busy-flag rules as loadMessages, but for the chat list, through
     * its own adapter and flag.
     */
    private void loadChats(final String lastId) {
        if (loadingChats) return;
        loadingChats = true;

        CandyWorldApi.getPrivateChatPetList(lastId, new JsonResponseHandler<CommentList>(CommentList.class) {

            @Override
            public void onFinish() {
                loadingChats = false;
            }

            @Override
            public void onSuccess(int statusCode, CommentList commentList) {
                chatAdapter.setMessageList(commentList, lastId == null || lastId.length() == 0);
                if (chatList.getVisibility() == View.GONE)
                    chatFlag.setVisibility(chatAdapter.hasUnread() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }
        });
    }

    @Override
    public void onMessageClick(String petId) {
        // Rows for the administrator id open no profile.
        if ("administrator".equals(petId)) return;
        Intent intent = new Intent();
        intent.setClass(this, UserActivity.class);
        intent.putExtra("petId", petId);
        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Reads the group's current selection rather than checkedId. Both lists keep their rows
        // and only swap visibility, and opening a tab clears its unread flag.
        switch (group.getCheckedRadioButtonId()) {
            case R.id.activity_cw_message_chat:
                chatList.setVisibility(View.VISIBLE);
                messageList.setVisibility(View.GONE);

                chatFlag.setVisibility(View.GONE);

                break;

            case R.id.activity_cw_message_message:
                chatList.setVisibility(View.GONE);
                messageList.setVisibility(View.VISIBLE);

                messageFlag.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // onClick acts only when the id is the left image button.
            case R.id.navigation_left_image_button:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_message);

        findViewById(R.id.navigation).setOnClickListener(this);

        ((RadioGroup) findViewById(R.id.activity_cw_message_tab)).setOnCheckedChangeListener(this);
        messageFlag = findViewById(R.id.activity_cw_message_message_flag);
        chatFlag = findViewById(R.id.activity_cw_message_chat_flag);

        messageAdapter = new MessageAdapter(this);
        messageAdapter.setClickListener(this);
        messageList = (ListView) findViewById(R.id.activity_cw_message_message_list);
        messageList.setAdapter(messageAdapter);
        messageList.setOnScrollListener(this);
        messageList.setOnItemClickListener(this);

        chatAdapter = new MessageAdapter(this);
        chatAdapter.setClickListener(this);
        chatList = (ListView) findViewById(R.id.activity_cw_message_chat_list);
        chatList.setAdapter(chatAdapter);
        chatList.setOnScrollListener(this);
        chatList.setOnItemClickListener(this);

        // An empty id asks for the first page, which replaces each adapter's list.
        loadMessages("");
        loadChats("");

        // Registered after the adapters exist, because bus events call the load methods. It is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        Message message;
        // Both lists share this listener, so the parent decides which adapter the position indexes
        // into.
        if (parent == chatList) {
            message = chatAdapter.getMessageAt(position);
            // Marking the item read changes only the local object. onResume redraws both lists
            // when this screen comes back.
            message.setRead(true);

            intent = new Intent();
            intent.setClass(this, ChatActivity.class);
            intent.putExtra("nickname", message.getNickname());
            intent.putExtra("petId", message.getPetId());
        } else {
            message = messageAdapter.getMessageAt(position);
            message.setRead(true);

            Class<?> cls;
            // Type 3 or higher opens the task result screen, with the info id passed as
            // finishTaskId. A type 2 message, for example, opens info detail instead.
            if (message.getType() >= 3) {
                intent = new Intent();
                intent.putExtra("finishTaskId", message.getInfoId());
                intent.putExtra("commentId", message.getCommentId());

                cls = TaskResultActivity.class;
            } else {
                intent = new Intent();
                intent.putExtra("infoId", message.getInfoId());
                intent.putExtra("commentId", message.getCommentId());

                cls = InfoDetailActivity.class;
            }

            intent.setClass(this, cls);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    @Override
    protected void onResume() {
        super.onResume();

        chatAdapter.notifyDataSetChanged();
        messageAdapter.notifyDataSetChanged();

        // Each time the screen resumes, a Reload message is sent to the Unity player's UI Home
        // Layer object.
        UnityPlayer.UnitySendMessage("UI Home Layer", "Reload", "1");
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: if rows 15 to 19 are visible, 15 + 5 = 20. That equals the count of a 20-row
        // adapter, so the list counts as scrolled to its end.
        if (view == messageList) messageScrollEnd = firstVisibleItem + visibleItemCount;
        else chatScrollEnd = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Load the next page once scrolling stops at the end of the list
        if (view == messageList) {
            // Only requested once the list is idle, so a fling asks for one page after it stops.
            // The adapter's last id is the cursor, and nothing is requested while isComplete()
            // is true.
            if (messageScrollEnd == messageAdapter.getCount() && !messageAdapter.isComplete() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                loadMessages(messageAdapter.getLastId());
        } else {
            // Applies the same end test to the chat list, with its own counter and adapter.
            if (chatScrollEnd == chatAdapter.getCount() && !chatAdapter.isComplete() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                loadChats(chatAdapter.getLastId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Counter counter) {
        // Value 3 refreshes the first page of chats and value 4 the first page of messages; other
        // values are ignored. A refresh is dropped if that list is already loading.
        if (counter.getValue() == 3)
            loadChats("");
        else if (counter.getValue() == 4)
            loadMessages("");
    }
}

/*
 * Shows a private chat with one pet, named by the "petId" and "nickname" intent extras, and lets
 * the user send it text messages. Every fetch goes through loadMessages. An empty history id asks
 * for the newest page and scrolls to the bottom, while pull-to-refresh passes the adapter's
 * history id. The loading and sending flags stop a second fetch or send from starting until the
 * pending one reaches onFinish. An EventBus Counter with value 3 triggers a fresh newest-page
 * load, so the activity registers on create and unregisters on destroy.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.baoyz.widget.PullRefreshLayout;
import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.torvovex.widget.ArcLoadingDrawable;
import com.torvovex.torvovex.widget.NavigationBar;
import com.torvovex.candyworld.adapter.ChatAdapter;
import com.torvovex.candyworld.event.Counter;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.ChatList;
import com.torvovex.candyworld.model.ChatMessage;
import com.torvovex.www.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullRefreshLayout.OnRefreshListener {

    private ChatAdapter chatAdapter;
    private NavigationBar navigationBar;
    private ListView listView;
    private EditText inputEdit;
    private ImageButton sendButton;
    private PullRefreshLayout refreshLayout;

    /**
     * Both are read once from the intent. petId is sent with every API call, and nickname only
     * titles the navigation bar.
     */
    private String petId, nickname;
    /**
     * Each flag is set before a request starts and cleared only in that request's onFinish. While
     * it is true, further loads or sends are dropped, not queued.
     */
    private boolean loading, sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cw_chat);

        Intent intent = getIntent();
        nickname = intent.getStringExtra("nickname");
        petId = intent.getStringExtra("petId");

        navigationBar = (NavigationBar) findViewById(R.id.navigation);
        navigationBar.setOnClickListener(this);
        navigationBar.setTitle(nickname);

        inputEdit = (EditText) findViewById(R.id.activity_cw_chat_input);
        sendButton = (ImageButton) findViewById(R.id.activity_cw_chat_send);
        sendButton.setOnClickListener(this);

        refreshLayout = (PullRefreshLayout) findViewById(R.id.activity_cw_chat_refreshable);
        refreshLayout.setRefreshDrawable(new ArcLoadingDrawable(this, this.refreshLayout));
        refreshLayout.setOnRefreshListener(this);

        listView = (ListView) findViewById(R.id.activity_cw_chat_list);
        listView.setOnItemClickListener(this);

        chatAdapter = new ChatAdapter(this, "");
        listView.setAdapter(chatAdapter);

        // The first load uses an empty history id, which onSuccess treats as the newest page: it
        // passes true to setHistory and scrolls to the last row.
        loadMessages("");
        // This registers after the first load has started. onDestroy unregisters so the bus stops
        // delivering Counter events to a finished activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {
        // Pulling down requests the page named by the adapter's history id. When that id is
        // non-empty, onSuccess passes false to setHistory and does not jump to the bottom.
        loadMessages(chatAdapter.getHistoryId());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_cw_chat_send:
                // The text is kept final so the success handler can append exactly what was sent,
                // even if the field is edited while the request is pending.
                final String text = inputEdit.getText().toString();
                // An empty field, or a send still in flight, makes the tap do nothing.
                if (!sending && text != null && text.length() != 0) {
                    sending = true;
                    CandyWorldApi.sendPrivateChat(
                            text,
                            petId,
                            new JsonResponseHandler<BaseResponse>(BaseResponse.class) {
                                @Override
                                public void onFinish() {
                                    sending = false;
                                }

                                @Override
                                public void onSuccess(int statusCode, BaseResponse response) {
                                    // An HTTP success can still carry a not-ok body. Only an ok
                                    // response clears the input and appends the message locally,
                                    // without reloading the history.
                                    if (response.isOk()) {
                                        inputEdit.setText("");
                                        ChatMessage message = new ChatMessage(text);
                                        chatAdapter.addMessage(message);
                                        // The selection is posted so it runs after the list has
                                        // taken in the new row. getCount() - 1 is then the index
                                        // of the message just appended.
                                        listView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                listView.setSelection(chatAdapter.getCount() - 1);
                                            }
                                        });
                                    }
                                    else
                                        Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int statusCode, Throwable throwable) {
                                    Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                break;
            // The navigation bar's left button closes the chat with the pop_in/pop_out transition.
            case R.id.navigation_left_image_button:
                finish();
                overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatMessage message = chatAdapter.getMessage(position);
        // Opens the message's link with ACTION_VIEW; a message without a link opens nothing.
        if (message.getLinkUrl() == null || message.getLinkUrl().length() == 0) {
            return;
        }
        Uri uri = Uri.parse(message.getLinkUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Runs on the main thread, so it can touch views. Only a Counter value of 3 reloads the newest
     * page. If a load is already running, the loading guard drops this reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketEvent(Counter counter) {
        if (counter.getValue() == 3)
            loadMessages("");
    }

    /**
     * historyId selects the page: null or empty means the newest messages, anything else is an id
     * taken from the adapter. A failed request only stops the refresh spinner, through onFinish.
     */
    private void loadMessages(final String historyId) {
        if (!loading) {
            loading = true;
            CandyWorldApi.getPrivateChatDetail(
                    petId,
                    historyId,
                    new JsonResponseHandler<ChatList>(ChatList.class) {
                        @Override
                        public void onFinish() {
                            // The spinner is stopped here for both first loads and refreshes, so a
                            // request that ends without success does not leave it spinning.
                            refreshLayout.setRefreshing(false);
                            loading = false;
                        }

                        @Override
                        public void onSuccess(int statusCode, ChatList list) {
                            // The flag is true only for a newest-page request. For example,
                            // loadMessages("") gives true, while a refresh with history id "42"
                            // gives false.
                            chatAdapter.setHistory(list, historyId == null || historyId.length() == 0);
                            // Only a first-page load that produced rows scrolls to the end. With
                            // zero rows, getCount() - 1 would be -1.
                            if ((historyId == null || historyId.length() == 0) && chatAdapter.getCount() > 0) {
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.setSelection(chatAdapter.getCount() - 1);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable throwable) {
                        }
                    });
        }
    }
}

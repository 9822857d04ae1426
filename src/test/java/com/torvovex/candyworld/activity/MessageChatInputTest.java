/*
 * Covers MessageActivity with its notice and chat tabs, ChatActivity's private chat, and
 * InputActivity's comment window, all against data written through CandyWorldApi. other saves this
 * device's udid and pet in static fields and logs a new user in to write as that pet, and back
 * restores the saved pair, so each other must be followed by back before the next other. push
 * posts a Counter as the push service does and returns true so it can lead an await condition,
 * which posts again on each check until the reload shows. The test object itself subscribes to
 * EventBus only in the comment-window test, collecting the Actions the window posts.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.await;
import static server.TestServer.call;
import static server.TestServer.idleUntil;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.adapter.ChatAdapter;
import com.torvovex.candyworld.adapter.MessageAdapter;
import com.torvovex.candyworld.event.Action;
import com.torvovex.candyworld.event.Counter;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.ChatList;
import com.torvovex.candyworld.model.Comment;
import com.torvovex.candyworld.model.CommentList;
import com.torvovex.candyworld.model.Feed;
import com.torvovex.candyworld.model.FinishTaskPage;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.candyworld.widget.BackEditText;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.app.AppUtils;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.www.R;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Messages (notices and chats), a private chat, and the comment window on posts. */
@RunWith(RobolectricTestRunner.class)
public class MessageChatInputTest {
    private final List<Action> actions = new ArrayList<>();

    @Subscribe
    public void onAction(Action action) {
        // Collects each Action posted while this test object is registered, which happens only in
        // the comment-window test.
        actions.add(action);
    }

    /** Acts as the pet of another device from here on; returns to the caller's device with back(). */
    private static String udid;
    private static Pet mine;

    private static Pet other(String name) {
        // Each call overwrites the saved pair, so a second other before back would lose the first
        // device.
        udid = AppUtils.udid;
        mine = TorvoVexApplication.candyWorld;
        return CandyWorldTests.loginWithPet(name);
    }

    private static void back() {
        AppUtils.udid = udid;
        TorvoVexApplication.candyWorld = mine;
    }

    /** What SocketManager posts when the server pushes a count of that kind. */
    private static boolean push(int kind) {
        EventBus.getDefault().post(new Counter(kind));
        // Always true, so that in "push(n) && condition" the count is posted again on every poll
        // until the condition holds.
        return true;
    }

    @Test
    public void messagesShowNoticesAndChatsAndOpenResultPostOrChat() throws Exception {
        Pet me = CandyWorldTests.loginWithPet("小甲");
        // The pet's comment on post 41 and its result for task 51 give the friend something to
        // answer, which produces the notices checked below.
        call(BaseResponse.class, h -> CandyWorldApi.publishInfoComment("41", "", "甲的留言", h));
        String commentId = call(Feed.class, h -> CandyWorldApi.getPublishInfo("41", "", h)).getComments().get(0).getCommentId();
        String photo = CandyWorldTests.photo();
        call(BaseResponse.class, h -> CandyWorldApi.submitFinishTask("51", "天空", photo, true, h));
        // Index 0 of the list sorted by "time" is taken as the result just submitted.
        String resultId = call(FinishTaskPage.class, h -> CandyWorldApi.getTaskResultList("51", "", "time", h))
                .getFinishTask(0).getFinishTaskId();
        Pet friend = other("小乙");
        // A reply to the comment, a comment on the task result and one private chat: two notices
        // and one chat expected for this pet.
        call(BaseResponse.class, h -> CandyWorldApi.publishInfoComment("41", commentId, "回复甲", h));
        call(BaseResponse.class, h -> CandyWorldApi.publishFinishTaskComment(resultId, "好看", h));
        call(BaseResponse.class, h -> CandyWorldApi.sendPrivateChat("你好", me.getPetId(), h));
        back();

        UnityPlayer.sentMessages.clear();
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity activity = controller.get();
        // Opening the messages screen also tells the home layer to reload.
        assertTrue(UnityPlayer.sentMessages.contains("UI Home Layer|Reload|1"));
        ListView notices = activity.findViewById(R.id.activity_cw_message_message_list);
        ListView chats = activity.findViewById(R.id.activity_cw_message_chat_list);
        MessageAdapter noticeAdapter = (MessageAdapter) notices.getAdapter();
        MessageAdapter chatAdapter = (MessageAdapter) chats.getAdapter();
        await(() -> noticeAdapter.getCount() == 2 && chatAdapter.getCount() == 1);
        View chatFlag = activity.findViewById(R.id.activity_cw_message_chat_flag);
        // The chat flag shows while an unread chat exists and goes once the chat tab is checked.
        assertEquals(View.VISIBLE, chatFlag.getVisibility());

        // Row 0 is the newer notice, the task-result comment, which opens TaskResultActivity; row
        // 1, the reply, opens post 41.
        notices.performItemClick(null, 0, 0);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(resultId, result.getStringExtra("finishTaskId"));
        notices.performItemClick(null, 1, 1);
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("41", post.getStringExtra("infoId"));

        ((RadioGroup) activity.findViewById(R.id.activity_cw_message_tab)).check(R.id.activity_cw_message_chat);
        assertEquals(View.GONE, chatFlag.getVisibility());
        assertEquals(View.VISIBLE, chats.getVisibility());
        assertFalse(chatAdapter.getMessageAt(0).isRead());
        // Tapping the row marks its message read in the adapter before the chat opens.
        chats.performItemClick(null, 0, 0);
        assertTrue(chatAdapter.getMessageAt(0).isRead());
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend.getPetId(), chat.getStringExtra("petId"));
        assertEquals("小乙", chat.getStringExtra("nickname"));
        // Tapping the row's image opens the friend's page with its petId, separately from the row
        // tap.
        chatAdapter.getView(0, null, chats).findViewById(R.id.item_cw_message_image).performClick();
        assertEquals(friend.getPetId(), shadowOf(activity).getNextStartedActivity().getStringExtra("petId"));

        // Reporting the last of 2 rows visible and then idle asks for the next page; it is empty,
        // so the list completes and stays at 2.
        activity.onScroll(notices, 0, 2, 2);
        activity.onScrollStateChanged(notices, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(noticeAdapter::isComplete);
        assertEquals(2, noticeAdapter.getCount());

        // A pushed 3 reloads the chats, a pushed 4 the notices (pushed until seen: one during a load is dropped).
        other("小己");
        call(BaseResponse.class, h -> CandyWorldApi.sendPrivateChat("在吗", me.getPetId(), h));
        call(BaseResponse.class, h -> CandyWorldApi.publishFinishTaskComment(resultId, "真好", h));
        back();
        // One new chat makes 2 rows and one new result comment makes 3 notices.
        await(() -> push(3) && chatAdapter.getCount() == 2);
        await(() -> push(4) && noticeAdapter.getCount() == 3);
        controller.destroy();
    }

    @Test
    public void emptyNoticesAndChatsPageOnAndTakeALaterPage() throws Exception {
        CandyWorldTests.loginWithPet("小庚");
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        MessageActivity activity = controller.get();
        ListView notices = activity.findViewById(R.id.activity_cw_message_message_list);
        ListView chats = activity.findViewById(R.id.activity_cw_message_chat_list);
        MessageAdapter noticeAdapter = (MessageAdapter) notices.getAdapter();
        int[] loads = new int[1];
        // One observer on both adapters, so loads counts changes of either list.
        DataSetObserver loaded = new DataSetObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        };
        noticeAdapter.registerDataSetObserver(loaded);
        chats.getAdapter().registerDataSetObserver(loaded);
        // Pushes reload both lists, or are dropped while their first load still runs.
        push(3);
        push(4);
        // One change per list, whether the push or the first load produced it.
        await(() -> loads[0] == 2);
        assertEquals(0, noticeAdapter.getCount());

        // Resting at the end of the empty lists asks for their first page again.
        activity.onScrollStateChanged(notices, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        activity.onScrollStateChanged(chats, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Each list counts one more change as it asks for its first page again, taking the count
        // from 2 to 4.
        idleUntil(2, () -> loads[0] == 4);
        assertEquals(0, noticeAdapter.getCount());

        // A first page without its list takes a later page.
        noticeAdapter.setMessageList(new Gson().fromJson("{}", CommentList.class), true);
        noticeAdapter.setMessageList(new Gson().fromJson("{\"commentslist\":[{}]}", CommentList.class), false);
        assertEquals(1, noticeAdapter.getCount());
        controller.destroy();
    }

    @Test
    public void chatLoadsHistoryPullsOlderSendsAndOpensLinks() throws Exception {
        Pet me = CandyWorldTests.loginWithPet("小丙");
        other("小丁");
        // Twelve messages from the friend, more than the 10 the first page holds, so one older
        // page of 2 remains.
        for (int i = 0; i < 12; i++) {
            String text = "消息" + i;
            call(BaseResponse.class, h -> CandyWorldApi.sendPrivateChat(text, me.getPetId(), h));
        }
        String friendId = TorvoVexApplication.candyWorld.getPetId();
        String friendUdid = AppUtils.udid;
        back();

        Intent intent = new Intent().putExtra("petId", friendId).putExtra("nickname", "小丁");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.activity_cw_chat_list);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        await(() -> adapter.getCount() == 10);
        // The first page ends with the newest message, so index 9 holds the last one sent.
        assertEquals("消息11", adapter.getMessage(9).getContent());
        // The pull loads the older page and puts it in front, moving message 0 to index 0.
        activity.onRefresh();
        await(() -> adapter.getCount() == 12);
        assertEquals("消息0", adapter.getMessage(0).getContent());

        ((EditText) activity.findViewById(R.id.activity_cw_chat_input)).setText("收到");
        activity.findViewById(R.id.activity_cw_chat_send).performClick();
        // A sent message is appended after the 12 loaded ones, at index 12.
        await(() -> adapter.getCount() == 13);
        assertEquals("收到", adapter.getMessage(12).getContent());
        // A message without a link opens nothing.
        list.performItemClick(null, 12, 12);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The last entry read back from the server confirms the send reached it.
        ChatList seen = call(ChatList.class, h -> CandyWorldApi.getPrivateChatDetail(friendId, "", h));
        assertEquals("收到", seen.getChat(seen.size() - 1).getContent());

        // A pushed 3 reloads the first page, which ends with what the friend sent since.
        AppUtils.udid = friendUdid;
        call(BaseResponse.class, h -> CandyWorldApi.sendPrivateChat("再见", me.getPetId(), h));
        back();
        // The condition pushes again until the last row is the friend's newest message.
        await(() -> push(3) && "再见".equals(adapter.getMessage(adapter.getCount() - 1).getContent()));

        // A history entry with a linkurl; tapping it opens that URL with ACTION_VIEW.
        adapter.setHistory(new Gson().fromJson("{\"privatechatlist\":[{\"privatechatid\":\"9\",\"pet\":2,"
                + "\"content\":\"看看\",\"linkurl\":\"http://127.0.0.1/page\"}]}", ChatList.class), true);
        list.performItemClick(null, 0, 0);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/page", link.getDataString());

        // A first page without messages takes a later page.
        adapter.setHistory(new Gson().fromJson("{}", ChatList.class), true);
        adapter.setHistory(new Gson().fromJson("{\"privatechatlist\":[{\"content\":\"早\"}]}", ChatList.class), false);
        assertEquals("早", adapter.getMessage(0).getContent());
        controller.destroy();
    }

    @Test
    public void commentWindowCommentsOnAPostAndRepliesToAComment() throws Exception {
        Pet me = CandyWorldTests.loginWithPet("小戊");
        // Registered only for this test; unregistering in finally keeps a failure from leaving
        // this object subscribed for later tests.
        EventBus.getDefault().register(this);
        try {
            // Type 1 with an infoId comments on post 42; the window finishes once the comment is
            // accepted.
            InputActivity window = Robolectric.buildActivity(InputActivity.class,
                    new Intent().putExtra("type", 1).putExtra("infoId", "42")).setup().get();
            ((EditText) window.findViewById(R.id.inputgroup_text)).setText("真棒");
            window.findViewById(R.id.inputgroup_send).performClick();
            await(window::isFinishing);
            // Index 0 is the newest comment, the one just sent, and it carries this pet's id.
            Comment posted = call(Feed.class, h -> CandyWorldApi.getPublishInfo("42", "", h)).getComments().get(0);
            assertEquals("真棒", posted.getContent());
            assertEquals(me.getPetId(), posted.getCommentPetId());

            // Type 2 adds the commentId and the replied-to pet's id and nickname, making the text
            // a reply to that comment.
            window = Robolectric.buildActivity(InputActivity.class, new Intent().putExtra("type", 2).putExtra("infoId", "42")
                    .putExtra("commentId", posted.getCommentId()).putExtra("replyPetId", me.getPetId())
                    .putExtra("replyPetNickname", "小戊")).setup().get();
            ((EditText) window.findViewById(R.id.inputgroup_text)).setText("谢谢");
            window.findViewById(R.id.inputgroup_send).performClick();
            await(window::isFinishing);
            Comment reply = call(Feed.class, h -> CandyWorldApi.getPublishInfo("42", "", h)).getComments().get(0);
            assertEquals("谢谢", reply.getContent());
            assertEquals("小戊", reply.getReplyPetNickname());

            // One Action per accepted comment, in order; the reply's Action carries the nickname
            // and the post id.
            assertEquals(2, actions.size());
            assertEquals("真棒", actions.get(0).getTarget().getContent());
            assertEquals("小戊", actions.get(1).getTarget().getReplyPetNickname());
            assertEquals("42", actions.get(1).getTarget().getInfoId());

            // A window without an infoId closes on the back key in BackEditText without sending
            // anything.
            window = Robolectric.buildActivity(InputActivity.class, new Intent().putExtra("type", 1)).setup().get();
            ((BackEditText) window.findViewById(R.id.inputgroup_text))
                    .onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(window.isFinishing());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}

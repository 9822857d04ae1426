/*
 * Robolectric tests drive NearActivity, a pet feed with a horizontal strip of nearby pets, against
 * the server that TestServer reaches. open logs in, starts the screen for a pet id and waits until
 * the feed has rows. The tests then tap the strip, the header, the content and comment rows, and
 * the more sheet, and check the started screens, server state, toasts and row counts. text reads a
 * TextView in an inflated row, and started pops and checks the next started activity.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.call;
import static server.TestServer.idleUntil;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.adapter.InfoDetailAdapter;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Feed;
import com.torvovex.candyworld.model.PetFeed;
import com.torvovex.candyworld.widget.HorizontalListView;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearActivityTest {

    /**
     * Logs in with a fixed device, phone and pet name, then builds the screen with the petId
     * extra. It returns only once the feed adapter has at least one row, so callers can read row 0
     * straight away.
     */
    private NearActivity open(String petId) throws InterruptedException {
        CandyWorldTests.loginWithPet("near-device", "13800000022", "附近");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearActivity.class).putExtra("petId", petId);
        NearActivity activity = Robolectric.buildActivity(NearActivity.class, intent).setup().get();
        ListView feed = activity.findViewById(R.id.activity_cw_near_listview);
        // The feed fills after setup() returns, so reading row 0 without this wait would find an
        // empty adapter.
        idleUntil(20, () -> feed.getAdapter().getCount() > 0);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call checks the
     * next screen opened since the last call. The intent is returned so the caller can assert its
     * extras.
     */
    private static Intent started(NearActivity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void stripOfNearbyPetsReloadsTheFeedForTheTappedPet() throws InterruptedException {
        NearActivity activity = open("32");
        HorizontalListView strip = activity.findViewById(R.id.activity_cw_near_horziontallistview);
        ListView feed = activity.findViewById(R.id.activity_cw_near_listview);
        // At least two strip entries are needed so that a second pet can be tapped.
        idleUntil(20, () -> strip.getChildCount() >= 2);
        // Before any tap, the first strip entry and the feed header show the same pet.
        assertEquals("豆豆", text(strip.getChildAt(0), R.id.item_cw_near_pet_name));
        assertEquals("豆豆", text(feed.getAdapter().getView(0, null, feed), R.id.header_cw_info_user_name));

        activity.findViewById(R.id.activity_cw_near_show).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // x is taken from the child's left edge and width, so the child must be laid out first.
        // For example, left 100 and width 80 give x 140.
        idleUntil(20, () -> strip.getChildAt(1).getWidth() > 0);
        View second = strip.getChildAt(1);
        String name = text(second, R.id.item_cw_near_pet_name);
        float x = second.getLeft() + second.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sending raw down and up events 50 ms apart at one point makes the strip's own touch
        // handling pick the child under x, which performClick would bypass.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        // Tapping a pet reloads the feed, and its header then shows the tapped pet's name.
        idleUntil(20, () -> name.equals(text(feed.getAdapter().getView(0, null, feed), R.id.header_cw_info_user_name)));
        assertEquals(name, text(feed.getAdapter().getView(0, null, feed), R.id.header_cw_info_user_name));

        // Calling the scroll listener directly with a touch-scroll state hides the strip again.
        activity.onScrollStateChanged(feed, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertEquals(View.GONE, strip.getVisibility());

        // A pet's feed without its post list shows the pet alone.
        ((InfoDetailAdapter) feed.getAdapter()).setInfoList(
                new Gson().fromJson("{\"infopetid\":\"33\",\"infopetnickname\":\"新来的\"}", PetFeed.class));
        // A feed with only an id and a nickname gives exactly one row, the header.
        assertEquals(1, feed.getAdapter().getCount());
        assertEquals("新来的", text(feed.getAdapter().getView(0, null, feed), R.id.header_cw_info_user_name));
    }

    @Test
    public void feedActionsReachTheServerAndOpenTheirScreens() throws InterruptedException {
        CandyWorldTests.loginWithPet("near-device", "13800000022", "附近");
        // Seeds a comment on post 41 before opening the feed, so row 2 is read as a comment row
        // and its reply link targets post 41.
        assertTrue(call(BaseResponse.class, h -> CandyWorldApi.publishInfoComment("41", "", "真好看", h)).isOk());
        NearActivity activity = open("31");
        ListView feed = activity.findViewById(R.id.activity_cw_near_listview);
        ListAdapter adapter = feed.getAdapter();
        // Each row is inflated fresh with a null convertView. Clicks on these detached views still
        // reach the listeners that the adapter sets.
        View header = adapter.getView(0, null, feed);
        View content = adapter.getView(1, null, feed);
        View comment = adapter.getView(2, null, feed);

        header.findViewById(R.id.header_cw_info_user_image).performClick();
        // The avatar opens UserActivity for the same pet id the feed was opened with.
        assertEquals("31", started(activity, UserActivity.class).getStringExtra("petId"));
        header.findViewById(R.id.header_cw_info_user_talk).performClick();
        assertEquals("糖糖", started(activity, ChatActivity.class).getStringExtra("nickname"));
        content.findViewById(R.id.item_cw_info_content_image).performClick();
        assertTrue(started(activity, ImageActivity.class).getStringExtra("url").endsWith("/img/article3.png"));
        TextView commentText = comment.findViewById(R.id.item_cw_info_comment_content);
        // The comment text is a Spanned with clickable parts, and the last span opens
        // InputActivity as a reply. The reply uses type 2, while the content's comment button
        // below uses type 1.
        ClickableSpan[] spans = ((Spanned) commentText.getText()).getSpans(0, commentText.length(), ClickableSpan.class);
        spans[spans.length - 1].onClick(commentText);
        Intent reply = started(activity, InputActivity.class);
        assertEquals(2, reply.getIntExtra("type", 0));
        assertEquals("41", reply.getStringExtra("infoId"));

        content.findViewById(R.id.item_cw_info_content_like).performClick();
        // The like goes to the server after the click returns, so post 41 is re-read up to 50
        // times until it reports liked.
        boolean liked = false;
        for (int i = 0; i < 50 && !liked; i++) {
            liked = call(Feed.class, h -> CandyWorldApi.getPublishInfo("41", "", h)).isLiked();
        }
        assertTrue(liked);

        content.findViewById(R.id.item_cw_info_content_more).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // In the more sheet, the dialog content's first child is a layout whose first child is the
        // option list. Item 0 sends a report, which is confirmed by the toast.
        ViewGroup sheetRoot = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) sheetRoot.getChildAt(0)).performItemClick(null, 0, 0);
        idleUntil(20, () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());

        // A comment sent from the input window appears in the feed.
        content.findViewById(R.id.item_cw_info_content_comment).performClick();
        Intent input = started(activity, InputActivity.class);
        assertEquals(1, input.getIntExtra("type", 0));
        // The input window is built from the exact intent the feed started, so its type and post
        // extras arrive as they would in the app.
        InputActivity window = Robolectric.buildActivity(InputActivity.class, input).setup().get();
        ((EditText) window.findViewById(R.id.inputgroup_text)).setText("我也去");
        // The row count is taken before sending, so the wait below expects exactly one added row.
        int rows = adapter.getCount();
        window.findViewById(R.id.inputgroup_send).performClick();
        idleUntil(20, () -> adapter.getCount() == rows + 1);
        // With 4 rows before sending, the count becomes 5 and row 3 must end with the sent text.
        // endsWith allows for text the row puts before the comment.
        assertTrue(text(adapter.getView(rows - 1, null, feed), R.id.item_cw_info_comment_content).endsWith("我也去"));
    }
}

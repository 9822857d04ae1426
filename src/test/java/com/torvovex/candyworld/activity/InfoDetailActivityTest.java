/*
 * Checks InfoDetailActivity, which shows one post as a header row, a content row and one row per
 * comment, against what CandyWorldApi reads back. open builds the activity for an infoId extra and
 * idles until its list has rows, because the load is asynchronous; commentRow and moreSheetItem
 * read rows and drive the more-menu sheet. One test checks comments, a like, a report and a new
 * comment arriving as an EventBus Action; the other deletes the logged-in pet's own post and polls
 * the server until it is gone.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static server.TestServer.call;
import static server.TestServer.idleUntil;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.event.Action;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Comment;
import com.torvovex.candyworld.model.Feed;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.www.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoDetailActivityTest {

    private static InfoDetailActivity open(String infoId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoDetailActivity.class).putExtra("infoId", infoId);
        // setup() runs the full create, start and resume cycle, which starts the post load that
        // the wait below covers.
        InfoDetailActivity activity = Robolectric.buildActivity(InfoDetailActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.activity_cw_info_detail_list);
        idleUntil(20, () -> list.getAdapter().getCount() > 0);
        return activity;
    }

    /** Taps the content row's more button and the sheet's only item; returns that item's text. */
    private static String moreSheetItem(View content) {
        content.findViewById(R.id.item_cw_info_content_more).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's list is found as the first child of the first child of the dialog's content
        // frame; any change to the sheet's layout breaks this lookup.
        ListView items = (ListView) ((ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Clicking position 0 runs the item's action, report or delete, as a tap would.
        items.performItemClick(null, 0, 0);
        return items.getAdapter().getItem(0).toString();
    }

    private static String commentRow(ListAdapter adapter, ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so the text reflects its current
        // data and not a recycled view.
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.item_cw_info_comment_content)).getText().toString();
    }

    @Test
    public void postShowsWithCommentsAndTakesLikeReportAndNewComment() throws InterruptedException {
        // The device and mobile are fixed, so comments from earlier runs may already be on post
        // 41; counts below are therefore derived from the post read back instead of fixed numbers.
        CandyWorldTests.loginWithPet("detail-device", "13800000025", "详情");
        // A plain comment read back carries no reply keys; a reply to it names the pet it answers.
        call(BaseResponse.class, h -> CandyWorldApi.publishInfoComment("41", "", "我也想去公园", h));
        // The comment just written is taken from index 0, the newest comment, and its id is used
        // for the reply that follows.
        String commentId = call(Feed.class, h -> CandyWorldApi.getPublishInfo("41", "", h)).getComments().get(0).getCommentId();
        call(BaseResponse.class, h -> CandyWorldApi.publishInfoComment("41", commentId, "一起去", h));
        InfoDetailActivity activity = open("41");
        ListView list = activity.findViewById(R.id.activity_cw_info_detail_list);
        ListAdapter adapter = list.getAdapter();
        Feed post = call(Feed.class, h -> CandyWorldApi.getPublishInfo("41", "", h));
        // Row 0 is the header and row 1 the content, then one row per comment; for example 5
        // comments give 7 rows.
        assertEquals(2 + post.getComments().size(), adapter.getCount());
        // Row 2 holds the newer reply, formatted as replier, a connecting word, the replied-to pet
        // and the text; both names are this pet because it answers itself. Row 3 is the plain
        // comment as name and text.
        assertEquals("详情 回复 详情: 一起去", commentRow(adapter, list, 2));
        assertEquals("详情: 我也想去公园", commentRow(adapter, list, 3));
        View content = adapter.getView(1, null, list);
        assertEquals("今天天气真好", ((TextView) content.findViewById(R.id.item_cw_info_content_content)).getText().toString());
        assertEquals("糖糖", ((TextView) adapter.getView(0, null, list).findViewById(R.id.header_cw_info_user_name)).getText().toString());

        content.findViewById(R.id.item_cw_info_content_like).performClick();
        // The like-users row shows this pet at once, before the server has confirmed anything.
        assertTrue(((TextView) adapter.getView(1, null, list).findViewById(R.id.item_cw_info_content_likeusers)).getText().toString().contains("详情"));
        boolean liked = false;
        // Up to 50 reads, since the like reaches the server asynchronously; the loop stops at the
        // first read that shows it liked.
        for (int i = 0; i < 50 && !liked; i++) {
            liked = call(Feed.class, h -> CandyWorldApi.getPublishInfo("41", "", h)).isLiked();
        }
        assertTrue(liked);

        assertEquals("举报", moreSheetItem(content));
        // The report result arrives as a toast after the request, so the test idles until that
        // toast text appears.
        idleUntil(20, () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());

        // The input window posts this after its comment was accepted.
        EventBus.getDefault().post(new Action(new Comment("1", "详情", "晒太阳")));
        // The posted comment is added as one more row without a reload; post is the earlier read,
        // so the count is one above the 2 + comments seen then.
        assertEquals(3 + post.getComments().size(), adapter.getCount());
    }

    @Test
    public void ownPostIsDeletedFromTheServerAndTheScreenCloses() throws InterruptedException {
        // The seed's user 3, whose pet wrote post 43.
        CandyWorldTests.loginWithPet("owner-device", "13800000003", "米米");
        InfoDetailActivity activity = open("43");
        ListView list = activity.findViewById(R.id.activity_cw_info_detail_list);
        // Row 1 is the content row; on the pet's own post the sheet offers the delete item instead
        // of the report item.
        assertEquals("删除", moreSheetItem(list.getAdapter().getView(1, null, list)));
        // The screen closes right after the tap, before the server's delete is confirmed, so the
        // server is polled afterwards.
        assertTrue(activity.isFinishing());
        boolean gone = false;
        for (int i = 0; i < 50 && !gone; i++) {
            // A null Feed for the id means the server no longer has post 43.
            gone = call(Feed.class, h -> CandyWorldApi.getPublishInfo("43", "", h)) == null;
        }
        assertTrue(gone);
    }
}

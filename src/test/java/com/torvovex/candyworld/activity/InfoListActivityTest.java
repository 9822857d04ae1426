/*
 * Exercises InfoListActivity, the paged list of one pet's posts chosen by a petId extra. The first
 * test uses seeded pet 32: it loads, pages to the end, pulls down to reload with synthetic
 * touches, opens a row's detail and drops the row when a delete Action arrives. The second uses a
 * new pet without posts: a refresh and a rest at the end of the list each reload the empty first
 * page, and InfoListAdapter.setInfoList takes a later page after a first page that had no list.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.call;
import static server.TestServer.idleUntil;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.google.gson.Gson;
import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.adapter.InfoListAdapter;
import com.torvovex.candyworld.event.Action;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.candyworld.model.PetFeed;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.www.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoListActivityTest {

    private static String comments(ListView list) {
        // Row 0's comment field holds a count of comments, parsed as an integer further down.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_cw_info_comment)).getText().toString();
    }

    @Test
    public void postsOfAPetPageRefreshOpenAndLeaveWhenDeleted() throws InterruptedException {
        CandyWorldTests.loginWithPet("list-device", "13800000023", "列表");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoListActivity.class).putExtra("petId", "32");
        InfoListActivity activity = Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.activity_cw_infolist_list);
        InfoListAdapter adapter = (InfoListAdapter) list.getAdapter();
        idleUntil(20, () -> adapter.getCount() > 0);
        assertEquals("我在搭积木", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_cw_info_content)).getText().toString());

        // Resting at the last row asks for the page after it; an empty page ends the list.
        assertFalse(adapter.isComplete());
        // onScroll with first 0 and visible equal to total marks the last row as shown; the idle
        // state then asks for the next page, and the empty page that comes back marks the adapter
        // complete.
        activity.onScroll(list, 0, adapter.getCount(), adapter.getCount());
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(20, adapter::isComplete);
        assertTrue(adapter.isComplete());

        // Pulling down reloads the first page from the server.
        String before = comments(list);
        // A new comment on post 42 changes row 0's comment count, so the reload can be told apart
        // from the old data.
        assertTrue(call(BaseResponse.class, h -> CandyWorldApi.publishInfoComment("42", "", "搭得真高", h)).isOk());
        PullRefreshLayout pull = activity.findViewById(R.id.activity_cw_infolist_refreshable);
        long now = SystemClock.uptimeMillis();
        // Each step is an action and a y: down at 10, moves to 60 and 400, up at 400, all at x 100
        // and one timestamp, a drag of 390 pixels downward that the layout takes as a pull to
        // refresh.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
        }
        idleUntil(20, () -> !comments(list).equals(before));
        // The count rises by exactly the one comment written above, for example 3 becomes 4.
        assertEquals(String.valueOf(Integer.parseInt(before) + 1), comments(list));
        // The list's top equals the layout's top padding, so no offset from the drag is left once
        // the refresh ends.
        assertEquals(0, list.getTop() - pull.getPaddingTop());

        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Row 0 opens post 42, the post just commented on.
        assertEquals("42", detail.getStringExtra("infoId"));

        // The detail screen posts this after deleting the post.
        EventBus.getDefault().post(new Action("42", 0));
        // After the delete Action the count drops to 0, since post 42 was the only row once the
        // list was complete.
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void aPetWithoutPostsPagesOnAndTakesALaterPage() throws InterruptedException {
        Pet me = CandyWorldTests.loginWithPet("空列表");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoListActivity.class).putExtra("petId", me.getPetId());
        InfoListActivity activity = Robolectric.buildActivity(InfoListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.activity_cw_infolist_list);
        InfoListAdapter adapter = (InfoListAdapter) list.getAdapter();
        // The observer counts each notifyDataSetChanged; a one-element array lets the anonymous
        // class change the count.
        int[] loads = new int[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        // A pull reloads the first page, or is dropped while the first load still runs.
        activity.onRefresh();
        // Exactly one change is expected whether the pull or the first load produced it, because
        // the other is dropped.
        assertTrue(idleUntil(20, () -> loads[0] == 1));
        assertEquals(0, adapter.getCount());

        // Resting at the end of the empty list asks for its first page again.
        activity.onScroll(list, 0, 0, 0);
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(2, () -> loads[0] == 2);
        assertEquals(0, adapter.getCount());

        // A first page without its list takes a later page.
        adapter.setInfoList(new Gson().fromJson("{}", PetFeed.class), true);
        adapter.setInfoList(call(PetFeed.class, h -> CandyWorldApi.getUserPublishInfoList("32", "", h)), false);
        assertTrue(adapter.getCount() > 0);
    }
}

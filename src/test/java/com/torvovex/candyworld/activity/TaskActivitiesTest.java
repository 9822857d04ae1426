/*
 * Robolectric tests cover the task screens and adapters. They check TaskListActivity's task list,
 * whose header shows a countdown or Go, and its results grid sorted by time or likes with paging.
 * They check the header's wave and countdown in TaskAdapter, NewTaskActivity's length rule,
 * TaskDetailActivity's grid, and TaskResultActivity's like, comment and report. Each screen test
 * seeds server data through CandyWorldApi before building the screen.
 */
package com.torvovex.candyworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.TestServer.await;
import static server.TestServer.call;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torvovex.candyworld.CandyWorldTests;
import com.torvovex.candyworld.adapter.TaskAdapter;
import com.torvovex.candyworld.adapter.TaskResultAdapter;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.FinishTaskInfo;
import com.torvovex.candyworld.model.FinishTaskPage;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.candyworld.model.TaskPage;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My tasks, the results grid, a new task, a task's results and one result's likes, comments and report. */
@RunWith(RobolectricTestRunner.class)
public class TaskActivitiesTest {

    /**
     * Pops the next started intent and returns its target class name. Each call consumes one
     * intent.
     */
    private static String nextScreen(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void taskListShowsMyTasksAndResultsByTimeOrLikesAndPagesToTheEnd() throws Exception {
        Pet me = CandyWorldTests.loginWithPet("任务糖");
        String photo = CandyWorldTests.photo();
        // Submits a result for task 51 and likes result 61, so time order puts the pet's own
        // result first and likes order puts another result first.
        call(BaseResponse.class, h -> CandyWorldApi.submitFinishTask("51", "我的天空", photo, true, h));
        call(BaseResponse.class, h -> CandyWorldApi.setFinishTaskLiked("61", true, h));

        TaskListActivity activity = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        ListView tasks = activity.findViewById(R.id.activity_cw_tasklist_task_list);
        GridView results = activity.findViewById(R.id.activity_cw_tasklist_more_list);
        TaskResultAdapter resultAdapter = (TaskResultAdapter) results.getAdapter();
        await(() -> tasks.getAdapter().getCount() > 1 && resultAdapter.getCount() > 1);
        assertEquals(me.getPetId(), resultAdapter.getResultAt(0).getPetId());

        View header = tasks.getAdapter().getView(0, null, tasks);
        // Row 0 is the header, and "Go" means a task can be created, so its button opens
        // NewTaskActivity.
        assertEquals("Go", ((TextView) header.findViewById(R.id.header_cw_task_create_time)).getText().toString());
        header.findViewById(R.id.header_cw_task_create_go).performClick();
        assertEquals(NewTaskActivity.class.getName(), nextScreen(activity));
        // Position 1 is the first task after the header. The started intent's task id matches
        // getTaskAt(1), so the adapter indexes tasks by list position.
        tasks.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((TaskAdapter) tasks.getAdapter()).getTaskAt(1).getTaskId(), detail.getStringExtra("taskId"));

        ((CheckBox) activity.findViewById(R.id.activity_cw_tasklist_more_order)).setChecked(true);
        await(() -> !me.getPetId().equals(resultAdapter.getResultAt(0).getPetId()));
        assertNotEquals("0", resultAdapter.getResultAt(0).getLikeCount());
        results.performItemClick(null, 0, 0);
        assertEquals(TaskResultActivity.class.getName(), nextScreen(activity));

        int count = resultAdapter.getCount();
        // Reporting first 0 and visible count equal to total count marks the last item visible,
        // and an idle state then asks for the next page. The wait passes if the adapter grows or
        // marks itself finished.
        activity.onScroll(results, 0, count, count);
        activity.onScrollStateChanged(results, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        await(() -> resultAdapter.isFinished() || resultAdapter.getCount() > count);
    }

    @Test
    public void sortToggledWhilePagingReloadsInTheNewOrderAndLeavingStopsTheCountdown() throws Exception {
        Pet me = CandyWorldTests.loginWithPet("排序糖");
        String photo = CandyWorldTests.photo();
        call(BaseResponse.class, h -> CandyWorldApi.submitFinishTask("51", "我的风筝", photo, true, h));
        call(BaseResponse.class, h -> CandyWorldApi.setFinishTaskLiked("61", true, h));
        // Unlike the first test, a task is created here before the screen opens. The header later
        // shows an hh:mm:ss countdown instead of Go.
        assertTrue(call(BaseResponse.class, h -> CandyWorldApi.createUserTask("今天画一幅画", h)).isOk());

        ActivityController<TaskListActivity> controller = Robolectric.buildActivity(TaskListActivity.class).setup();
        TaskListActivity activity = controller.get();
        ListView tasks = activity.findViewById(R.id.activity_cw_tasklist_task_list);
        GridView results = activity.findViewById(R.id.activity_cw_tasklist_more_list);
        TaskResultAdapter resultAdapter = (TaskResultAdapter) results.getAdapter();
        await(() -> tasks.getAdapter().getCount() > 1 && resultAdapter.getCount() > 1);
        assertEquals(me.getPetId(), resultAdapter.getResultAt(0).getPetId());

        // The order is changed while the next page is on its way.
        int count = resultAdapter.getCount();
        // The next page request is started and the order is switched before it returns, so the
        // grid must still end up in likes order.
        activity.onScroll(results, 0, count, count);
        activity.onScrollStateChanged(results, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ((CheckBox) activity.findViewById(R.id.activity_cw_tasklist_more_order)).setChecked(true);
        await(() -> !me.getPetId().equals(resultAdapter.getResultAt(0).getPetId()));
        assertNotEquals("0", resultAdapter.getResultAt(0).getLikeCount());

        // A first page without its list takes a later page.
        FinishTaskPage page = call(FinishTaskPage.class, h -> CandyWorldApi.getTaskResultList("", "", "time", h));
        // A page with no list flagged as first, then a real page flagged as later, leaves exactly
        // the real page's rows. For example, 3 results give a count of 3.
        resultAdapter.setResultList(new Gson().fromJson("{}", FinishTaskPage.class), true);
        resultAdapter.setResultList(page, false);
        assertEquals(page.getFinishTaskCount(), resultAdapter.getCount());

        // The day's countdown runs until the screen goes.
        TextView time = tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.header_cw_task_create_time);
        await(() -> time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // After destroy, pending main-looper work is run and the text is captured. The 2.5 s real
        // sleep plus another idle gives any later tick the chance to change it, and it must not.
        controller.destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String left = time.getText().toString();
        Thread.sleep(2500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(left, time.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void goButtonWaveFollowsTheButtonSize() throws Exception {
        // A bare adapter without an activity is enough, because an empty list with nexttaskgo true
        // gives just the header with the Go button. The button's first child is the wave view.
        TaskAdapter adapter = new TaskAdapter(RuntimeEnvironment.getApplication());
        adapter.setTaskList(new Gson().fromJson("{\"tasklist\":[],\"nexttaskgo\":true}", TaskPage.class), true);
        View wave = ((ViewGroup) adapter.getView(0, null, null).findViewById(R.id.header_cw_task_create_go)).getChildAt(0);
        wave.layout(0, 0, 40, 20);
        // A first draw at 40 by 20 sets the view's state for the small size before it is resized.
        wave.draw(new Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));

        // Grown, the pill's ends are rounded at the new size.
        wave.layout(0, 0, 120, 40);
        Bitmap grown = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(grown));
        // At 120 by 40, the top-right corner pixel is transparent and the centre is opaque, so the
        // rounding follows the new height.
        assertEquals(0, Color.alpha(grown.getPixel(119, 0)));
        assertEquals(255, Color.alpha(grown.getPixel(60, 20)));

        // Shrunk after the waves have moved past the new width, it still draws.
        for (int i = 0; i < 25; i++) {
            // 25 more draws at the large size move the waves on before the view shrinks back to 40
            // by 20.
            wave.draw(new Canvas(grown));
        }
        wave.layout(0, 0, 40, 20);
        Bitmap shrunk = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(shrunk));
        assertEquals(255, Color.alpha(shrunk.getPixel(20, 10)));
    }

    @Test
    public void countdownTicksToGoAndOpensTheCreateButton() throws Exception {
        TaskAdapter adapter = new TaskAdapter(RuntimeEnvironment.getApplication());
        adapter.setTaskList(new Gson().fromJson(
                "{\"tasklist\":[],\"nexttaskgo\":false,\"currenttasktimelong\":100,\"remaintimelong\":2}", TaskPage.class), true);
        View header = adapter.getView(0, null, null);
        TextView time = header.findViewById(R.id.header_cw_task_create_time);
        View go = header.findViewById(R.id.header_cw_task_create_go);
        await(() -> "00:00:01".equals(time.getText().toString()));
        assertTrue(!go.isClickable());
        await(() -> "Go".equals(time.getText().toString()));
        assertTrue(go.isClickable());

        // A first page without its list takes a later page.
        adapter.setTaskList(new Gson().fromJson("{}", TaskPage.class), true);
        adapter.setTaskList(new Gson().fromJson("{\"tasklist\":[{}]}", TaskPage.class), false);
        // The count of 2 is the header plus the one empty task from the later page.
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void newTaskRefusesEmptyTextAndCreatesTheTask() throws Exception {
        CandyWorldTests.loginWithPet("新任务");
        NewTaskActivity activity = Robolectric.buildActivity(NewTaskActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.activity_cw_newtask_input);
        assertEquals("说说今天想做的事", input.getHint().toString());
        activity.findViewById(R.id.navigation_right_image_button).performClick();
        // An empty input is refused by a toast asking for at least 5 characters, and the screen
        // stays open.
        assertEquals("内容不少于5个字", ShadowToast.getTextOfLatestToast());

        input.setText("去公园放风筝");
        activity.findViewById(R.id.navigation_right_image_button).performClick();
        // Six characters pass, and the screen finishes once the task has been created.
        await(activity::isFinishing);
        // The new task is first in the pet's own task list.
        TaskPage page = call(TaskPage.class, h -> CandyWorldApi.getMyTaskList("", h));
        assertEquals("去公园放风筝", page.getTask(0).getTaskDescription());
    }

    @Test
    public void taskDetailShowsTheResultsOfItsTask() throws Exception {
        Pet me = CandyWorldTests.loginWithPet("详情糖");
        // The detail screen takes task 52 with its text and date as extras, and shows the
        // logged-in pet's nickname as the author.
        Intent intent = new Intent().putExtra("taskId", "52").putExtra("content", "给朋友画一幅画").putExtra("date", "刚刚");
        TaskDetailActivity activity = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        assertEquals(me.getNickname(), ((TextView) activity.findViewById(R.id.activity_cw_task_detail_name)).getText().toString());
        GridView grid = activity.findViewById(R.id.activity_cw_task_detail_list);
        await(() -> grid.getAdapter().getCount() > 0);
        // Result 61 must be first in the grid, and clicking it passes its id on as finishTaskId.
        assertEquals("61", ((FinishTaskInfo) grid.getAdapter().getItem(0)).getFinishTaskId());
        grid.performItemClick(null, 0, 0);
        assertEquals("61", shadowOf(activity).getNextStartedActivity().getStringExtra("finishTaskId"));
    }

    @Test
    public void taskResultLikesTakesACommentAndReports() throws Exception {
        CandyWorldTests.loginWithPet("成果糖");
        ActivityController<TaskResultActivity> controller =
                Robolectric.buildActivity(TaskResultActivity.class, new Intent().putExtra("finishTaskId", "61")).setup();
        TaskResultActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.activity_cw_task_result_list);
        await(() -> list.getAdapter().getCount() > 0);
        int rows = list.getAdapter().getCount();
        View header = list.getAdapter().getView(0, null, list);

        CheckBox like = header.findViewById(R.id.header_cw_taskresult_like);
        like.performClick();
        // The server's like flag must come to match the checkbox after the click, whichever state
        // it started in.
        await(() -> call(FinishTaskInfo.class, h -> CandyWorldApi.getFinishTaskDetail("61", "", h)).isLike() == like.isChecked());

        header.findViewById(R.id.header_cw_taskresult_comment).performClick();
        Intent input = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), input.getComponent().getClassName());
        // The input window is built from the intent the result screen started, so the comment goes
        // to result 61.
        InputActivity window = Robolectric.buildActivity(InputActivity.class, input).setup().get();
        ((EditText) window.findViewById(R.id.inputgroup_text)).setText("画得真好");
        window.findViewById(R.id.inputgroup_send).performClick();
        await(window::isFinishing);
        // Once the window finishes, the list has one more row and the server lists the new comment
        // first.
        assertEquals(rows + 1, list.getAdapter().getCount());
        assertEquals("画得真好", call(FinishTaskInfo.class, h -> CandyWorldApi.getFinishTaskDetail("61", "", h))
                .getCommentList().get(0).getContent());

        header.findViewById(R.id.header_cw_taskresult_more).performClick();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).performItemClick(null, 0, 0);
        await(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        controller.destroy();
    }
}

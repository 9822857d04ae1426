/*
 * Two tabs, switched by a radio group: a list of tasks from getMyTaskList and a grid of task
 * results sorted by time or by likes. Both sides page the same way. A loading flag blocks
 * overlapping requests, and an empty last id requests a first page, which makes the adapter get
 * true. onScroll records the last visible position so onScrollStateChanged can ask for the next
 * page when scrolling stops at the end. Tasks reload on every onResume, while results load in
 * onCreate and again on each sort change.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.candyworld.adapter.TaskAdapter;
import com.torvovex.candyworld.adapter.TaskResultAdapter;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.FinishTaskInfo;
import com.torvovex.candyworld.model.FinishTaskPage;
import com.torvovex.candyworld.model.TaskInfo;
import com.torvovex.candyworld.model.TaskPage;
import com.torvovex.www.R;

public class TaskListActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
		TaskAdapter.OnCreateClickListener {
	private ListView taskList;
	private GridView moreList;
	private TaskAdapter taskAdapter;
	private TaskResultAdapter moreAdapter;
	private View moreGroup;
	private CheckBox orderCheck;
	/**
	 * Each flag is set before its request and cleared in onFinish, so a load call made meanwhile
	 * returns at once.
	 */
	private boolean taskLoading, moreLoading;
	/**
	 * One past the last visible position of each view, written by onScroll and compared with the
	 * adapter count to detect the end of the list.
	 */
	private int taskLastVisible, moreLastVisible;

	/**
	 * Sort key sent with result requests, either "time" or "like", switched by the order check
	 * box.
	 */
	private String order = "time";
	
	private void loadTaskList(final String lastTaskId) {
		if (taskLoading) {
			return;
		}
		
		taskLoading = true;
		// No order is sent for tasks; only the last task id selects the page.
		CandyWorldApi.getMyTaskList(lastTaskId, new JsonResponseHandler<TaskPage>(TaskPage.class) {

			@Override
			public void onSuccess(int status, TaskPage result) {
				taskAdapter.setTaskList(result, lastTaskId == null || lastTaskId.length() == 0);
			}

			@Override
			public void onFinish() {
				taskLoading = false;
			}


			@Override
			public void onFailure(int status, Throwable e) {
				
			}
		});
	}
	
	private void loadMoreList(final String lastResultId) {
		if (moreLoading) {
			return;
		}
		
		moreLoading = true;
		// Captured so onFinish can tell whether order changed while this request ran.
		final String requestOrder = order;
		// Results are requested with an empty task id, the given last result id and the current sort order.
		CandyWorldApi.getTaskResultList("", lastResultId, order, new JsonResponseHandler<FinishTaskPage>(FinishTaskPage.class) {

			@Override
			public void onSuccess(int status, FinishTaskPage result) {
				moreAdapter.setResultList(result, lastResultId == null || lastResultId.length() == 0);
			}

			@Override
			public void onFinish() {
				moreLoading = false;
				// The order was changed while this request ran, so the first page goes out again in it.
				if (!requestOrder.equals(order)) {
					// This reload is accepted only because moreLoading was cleared on the line
					// above.
					loadMoreList("");
				}
			}


			@Override
			public void onFailure(int status, Throwable e) {
				
			}
		});
	}
	
	@Override
	public void onCreateClick() {
		Intent intent = new Intent();
		intent.setClass(this, NewTaskActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			orderCheck.setText("按时间排序");
			// Checked selects like order and unchecked selects time order; each branch also
			// changes the box's label.
			order = "like";
		} else {
			orderCheck.setText("按点赞排序");
			order = "time";
		}
		
		// Scroll to the top only when there are items to scroll. If a results request is already
		// running, the reload below is ignored, and that request's onFinish reloads in the new
		// order.
		if (moreAdapter.getCount() > 0) {
			moreList.smoothScrollToPosition(0);
		}
		
		loadMoreList("");
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The tab is read from the group's current checked id rather than from the checkedId
		// argument.
		switch (group.getCheckedRadioButtonId()) {
			case R.id.activity_cw_tasklist_task:
				taskList.setVisibility(View.VISIBLE);
				moreGroup.setVisibility(View.GONE);
				break;
				
			case R.id.activity_cw_tasklist_more:
				taskList.setVisibility(View.GONE);
				moreGroup.setVisibility(View.VISIBLE);
				break;
		}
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cw_tasklist);
		findViewById(R.id.navigation).setOnClickListener(this);
		
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.activity_cw_tasklist_tab);
		radioGroup.setOnCheckedChangeListener(this);
		
		moreGroup = findViewById(R.id.activity_cw_tasklist_moregroup);
		
		orderCheck = (CheckBox) findViewById(R.id.activity_cw_tasklist_more_order);
		
		

		taskList = (ListView) findViewById(R.id.activity_cw_tasklist_task_list);
		moreList = (GridView) findViewById(R.id.activity_cw_tasklist_more_list);
		
		orderCheck.setOnCheckedChangeListener(this);
		
		taskAdapter = new TaskAdapter(this);
		taskAdapter.setCreateListener(this);
		taskList.setAdapter(taskAdapter);
		taskList.setOnScrollListener(this);
		taskList.setOnItemClickListener(this);
		
		moreAdapter = new TaskResultAdapter(this);
		moreList.setAdapter(moreAdapter);
		// Both views share one scroll listener and one item-click listener; those methods tell the
		// views apart by comparing with taskList.
		moreList.setOnScrollListener(this);
		moreList.setOnItemClickListener(this);
		
		// Only results load here; the first task load comes from onResume, which runs after
		// onCreate.
		loadMoreList("");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		// Any click not from taskList is treated as a tap on the results grid.
		if (parent == taskList) {
			TaskInfo info = taskAdapter.getTaskAt(position);
			intent = new Intent();
			intent.putExtra("taskId", info.getTaskId());
			intent.putExtra("content", info.getTaskDescription());
			intent.putExtra("date", info.getTimeAgo());
			intent.setClass(this, TaskDetailActivity.class);
		} else {
			FinishTaskInfo info = moreAdapter.getResultAt(position);
			intent = new Intent();
			intent.putExtra("finishTaskId", info.getFinishTaskId());
			intent.setClass(this, TaskResultActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen requests the first task page again with an empty id, so
		// taskAdapter gets true.
		loadTaskList("");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The task adapter's countdown is cancelled when the activity is destroyed.
		taskAdapter.cancelCountdown();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view == taskList) {
			// For example, with the first visible item at 10 and 8 items on screen this stores 18,
			// which matches an adapter holding 18 items at the end of the list.
			taskLastVisible = firstVisibleItem + visibleItemCount;
		} else {
			moreLastVisible = firstVisibleItem + visibleItemCount;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load the next page once scrolling stops at the end of the list
		if (view == taskList) {
			// Passes the adapter's last task id back, so the flag given to setTaskList follows
			// whether that id is empty.
			if (taskLastVisible == taskAdapter.getCount() && !taskAdapter.isFinished() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadTaskList(taskAdapter.getLastTaskId());
			}
		} else {
			// The next page is requested only when the end is in view, the adapter does not report
			// finished, and scrolling has stopped.
			if (moreLastVisible == moreAdapter.getCount() && !moreAdapter.isFinished() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadMoreList(moreAdapter.getLastResultId());
			}
		}
	}
	
	
}

/*
 * Shows one task's details and a grid of the results submitted for it. The header comes from
 * intent extras and from the shared TorvoVexApplication.candyWorld object, and the results come
 * from one server request made in onCreate. Tapping a result opens TaskResultActivity with that
 * result's finish-task id. No scroll listener is set, so only the first page of results is ever
 * requested here.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.widget.CornerImageView;
import com.torvovex.candyworld.adapter.TaskResultAdapter;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.FinishTaskInfo;
import com.torvovex.candyworld.model.FinishTaskPage;
import com.torvovex.www.R;

public class TaskDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView nameView, dateView, contentView;
	private String taskId, date, content;
	private CornerImageView coverImage;
	private GridView gridView;
	private TaskResultAdapter adapter;
	/**
	 * True while a results request is outstanding. It is set before the call and cleared in
	 * onFinish, so overlapping loadResults calls are dropped rather than queued.
	 */
	private boolean loading;
	
	private void loadResults(final String taskId, final String lastResultId) {
		if (loading) {
			return;
		}
		
		loading = true;
		// The order argument is null here, while TaskListActivity passes its current sort order.
		CandyWorldApi.getTaskResultList(taskId, lastResultId, null, new JsonResponseHandler<FinishTaskPage>(FinishTaskPage.class) {

			@Override
			public void onSuccess(int status, FinishTaskPage result) {
				// The second argument is true exactly when lastResultId is null or empty, as on the first
				// load from onCreate.
				adapter.setResultList(result, lastResultId == null || lastResultId.length() == 0);
			}

			@Override
			public void onFinish() {
				loading = false;
			}


			// A failed request leaves the grid as it was.
			@Override
			public void onFailure(int status, Throwable e) {
				
			}
		});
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
		setContentView(R.layout.activity_cw_task_detail);
		
		findViewById(R.id.navigation).setOnClickListener(this);
		
		Intent intent = getIntent();
		taskId = intent.getStringExtra("taskId");
		date = intent.getStringExtra("date");
		content = intent.getStringExtra("content");
		adapter = new TaskResultAdapter(this);
		
		gridView = (GridView) findViewById(R.id.activity_cw_task_detail_list);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		
		nameView = (TextView) findViewById(R.id.activity_cw_task_detail_name);
		dateView = (TextView) findViewById(R.id.activity_cw_task_detail_date);
		contentView = (TextView) findViewById(R.id.activity_cw_task_detail_content);
		coverImage = (CornerImageView) findViewById(R.id.activity_cw_task_detail_image);
		
		// The name and cover image come from the shared candyWorld object, not from the intent
		// extras.
		nameView.setText(TorvoVexApplication.candyWorld.getNickname());
		dateView.setText(date);
		contentView.setText(content);
		ImageLoader.getInstance().displayImage(TorvoVexApplication.candyWorld.getImageUrl(), coverImage, TorvoVexApplication.displayOptions);
		
		// The first load uses an empty id, so the adapter gets true as its second argument.
		loadResults(taskId, "");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped item is found by grid position, and only its finish-task id is passed on;
		// TaskResultActivity fetches the rest of the detail itself.
		FinishTaskInfo info = adapter.getResultAt(position);
		Intent intent = new Intent();
		intent.putExtra("finishTaskId", info.getFinishTaskId());
		intent.setClass(this, TaskResultActivity.class);
		startActivity(intent);
		// Opening uses the push animations, and leaving through onClick uses the pop pair.
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	
}

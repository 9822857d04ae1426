/*
 * Shows one finished task result with its comments in a list. It carries out the actions the
 * adapter reports through OnTaskResultListener: opening an image or a user, changing a like,
 * writing a comment and reporting. onCreate reads the finish-task id and an optional comment id,
 * requests the detail once and registers with EventBus, and onDestroy unregisters. New comments
 * arrive as CommentHolder events on the main thread and are added to the adapter without a reload.
 */
package com.torvovex.candyworld.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvovex.torvovex.activity.BaseActivity;
import com.torvovex.torvovex.api.JsonResponseHandler;
import com.torvovex.torvovex.model.BaseResponse;
import com.torvovex.candyworld.adapter.TaskResultDetailAdapter;
import com.torvovex.candyworld.event.CommentHolder;
import com.torvovex.candyworld.manager.CandyWorldApi;
import com.torvovex.candyworld.model.FinishTaskInfo;
import com.torvovex.www.R;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaskResultActivity extends BaseActivity implements View.OnClickListener, TaskResultDetailAdapter.OnTaskResultListener {
	private ListView resultList;
	private TaskResultDetailAdapter adapter;
	/**
	 * commentId is null when the extra is absent; it is passed as it stands to the detail request.
	 */
	private String finishTaskId, commentId;
	
	private void loadResult(String finishTaskId) {
		CandyWorldApi.getFinishTaskDetail(finishTaskId, commentId, new JsonResponseHandler<FinishTaskInfo>(FinishTaskInfo.class) {

			@Override
			public void onSuccess(int status, FinishTaskInfo result) {
				// The result's id is overwritten with the id this screen was opened with, before
				// the adapter receives the result.
				result.setFinishTaskId(TaskResultActivity.this.finishTaskId);
				adapter.setTaskResult(result);
			}


			@Override
			public void onFailure(int status, Throwable e) {
				
			}
		});
	}
	
	@Override
	public void onImageClick(String url) {
		Intent intent = new Intent();
		intent.setClass(this, ImageActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	@Override
	public void onLikeChanged(String resultId, boolean like) {
		// The like change is sent, and both the success and failure callbacks are empty, so
		// nothing on screen changes in response.
		CandyWorldApi.setFinishTaskLiked(resultId, like, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

			@Override
			public void onSuccess(int status, BaseResponse result) {
			}


			@Override
			public void onFailure(int status, Throwable e) {
			}
		});
	}
	
	@Override
	public void onCommentClick(String resultId) {
		Intent intent = new Intent();
		intent.setClass(this, InputActivity.class);
		intent.putExtra("type", 0);
		// This uses startActivity, not a request for a result; the screen learns of new comments
		// only through onTaskEvent.
		intent.putExtra("finishTaskId", resultId);
		startActivity(intent);
	}
	
	@Override
	public void onMoreClick(final String resultId) {
		String[] items = new String[] { "举报" };
		// The sheet has a single item, so position 0 is the report entry. The dialog is dismissed
		// before the report request is sent.
		final ActionSheetDialog dialog = new ActionSheetDialog(this, items, null);
		dialog.isTitleShow(false).show();
		dialog.setOnOperItemClickL(new OnOperItemClickL() {
			@Override
			public void onOperItemClick(AdapterView<?> view, View item, int position, long id) {
				dialog.dismiss();
				if (position == 0) {
	            	CandyWorldApi.reportFinishTask(resultId, new JsonResponseHandler<BaseResponse>(BaseResponse.class) {

	                	@Override
	                	public void onSuccess(int status, BaseResponse result) {
	                		// The toast appears only when the server reports OK, and failures are
	                		// silent.
	                		if (result.isOk()) {
	                    		Toast.makeText(TaskResultActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
	                    	}
	                	}
	
	                	@Override
	                	public void onFailure(int status, Throwable e) {
	                		
	                	}
	                });
				}
			}
		});
	}
	
	@Override
	public void onUserClick(String petId) {
        Intent intent = new Intent();
        intent.setClass(this, UserActivity.class);
        // The user screen is opened by pet id.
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
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cw_task_result);
		
		finishTaskId = getIntent().getStringExtra("finishTaskId");
		commentId = getIntent().getStringExtra("commentId");
		findViewById(R.id.navigation).setOnClickListener(this);
		
		adapter = new TaskResultDetailAdapter(this);
		adapter.setListener(this);
		
		resultList = (ListView) findViewById(R.id.activity_cw_task_result_list);
		resultList.setAdapter(adapter);
		
		loadResult(finishTaskId);
		
		// Registration lasts until onDestroy, so comment events posted while this activity exists
		// reach onTaskEvent.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * MAIN thread mode delivers on the UI thread, so the adapter can be changed directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTaskEvent(CommentHolder event) {
		adapter.addComment(event.getComment());
	}
	
	
}

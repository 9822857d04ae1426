/*
 * Renders one finished task as a list. Row 0 is a header with the task, its two pets, the like box
 * and the media, and each later row is one comment from the task's comment list. The task comes
 * from setTaskResult, and the count stays zero until one is set. addComment appends to that same
 * list and refreshes the view. Header clicks go to an OnTaskResultListener, which must be set
 * before the header view is first created because the holder copies it once. Every row reports
 * itself disabled, so all interaction goes through the header's own click handlers.
 */
package com.torvovex.candyworld.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.candyworld.model.Comment;
import com.torvovex.candyworld.model.FinishTaskInfo;
import com.torvovex.www.R;

public class TaskResultDetailAdapter extends BaseAdapter {

    private Context context;
	private LayoutInflater inflater;
	private FinishTaskInfo taskResult;
	private OnTaskResultListener listener;

	/**
	 * Callbacks fired from the header. Task-level actions pass the finish-task id of the bound
	 * FinishTaskInfo, and avatar taps pass a pet id.
	 */
	public interface OnTaskResultListener {
        void onImageClick(String url);
        void onLikeChanged(String taskId, boolean like);
        void onCommentClick(String taskId);
		void onUserClick(String petId);
        void onMoreClick(String taskId);
	}

	public TaskResultDetailAdapter(Context context) {
		inflater = LayoutInflater.from(context);
        this.context = context;
	}
	
	public void setListener(OnTaskResultListener listener) {
		this.listener = listener;
	}
	
	public void addComment(Comment comment) {
	    // Ignored before a task is set. Otherwise the comment joins the task's own list: with 3
	    // comments it becomes row 4 after the refresh.
	    if (taskResult != null) {
	        taskResult.getCommentList().add(comment);
	        notifyDataSetChanged();
	    }
	}

	public void setTaskResult(FinishTaskInfo taskResult) {
		// A null task is ignored and the previous one stays shown.
		if (taskResult != null) {
			this.taskResult = taskResult;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// There are two view types, the header and the comment rows, so recycling never hands a
		// comment view to position 0 or the reverse.
		return 2;
	}
	
	// Position 0 is the task header, the rest are comments
	@Override
	public int getItemViewType(int position) {
		if (position == 0)
			return 0;
		else
			return 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so the list gives no selection highlight or item clicks.
		return false;
	}
	
	@Override
	public int getCount() {
		// One extra row is added for the header, so 3 comments give a count of 4. With no task
		// there is no header either.
		if (taskResult != null)
			return taskResult.getCommentList().size() + 1;
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A recycled convertView always has the same view type as the position, so the holder cast
		// from its tag matches.
		if (position == 0) {
			if (convertView == null) {
				view = inflater.inflate(R.layout.header_cw_taskresult, null);
				HeaderViewHolder holder = new HeaderViewHolder(view, context);
				// The listener is copied into the holder only here. A later setListener on the
				// adapter does not reach a header that already exists.
				holder.setListener(listener);
				view.setTag(holder);
			}
			else
				view = convertView;
			HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
			// The header is rebound on every getView, which also restarts video playback each
			// time.
			holder.bind(taskResult);
		}
		else {
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_cw_taskresult_comment, null);
				CommentViewHolder holder = new CommentViewHolder(view);
				view.setTag(holder);
			}
			else
				view = convertView;
			CommentViewHolder holder = (CommentViewHolder) view.getTag();
			// The header occupies row 0, so row 1 shows comment 0.
			holder.bind(taskResult.getCommentList().get(position - 1));
		}
		return view;
	}
	
	/**
	 * Keeps the header views and the task last bound. onClick reads its ids from that task, and
	 * each bind replaces it.
	 */
	private static class HeaderViewHolder implements View.OnClickListener {

        private VideoView videoView;
		private ImageView imageView, userImage1, userImage2;
		private TextView username1, username2, content1, content2;
		private CheckBox likeBox;
		private ImageButton commentButton, moreButton;

        private Context context;
		private FinishTaskInfo taskResult;
		private OnTaskResultListener listener;

		public HeaderViewHolder(View view, Context context) {

		    this.context = context;

            videoView = (VideoView) view.findViewById(R.id.header_cw_taskresult_video);

			imageView = (ImageView) view.findViewById(R.id.header_cw_taskresult_image);
			userImage1 = (ImageView) view.findViewById(R.id.header_cw_taskresult_userimage1);
			userImage2 = (ImageView) view.findViewById(R.id.header_cw_taskresult_userimage2);
			username1 = (TextView) view.findViewById(R.id.header_cw_taskresult_username1);
			username2 = (TextView) view.findViewById(R.id.header_cw_taskresult_username2);
			content1 = (TextView) view.findViewById(R.id.header_cw_taskresult_content1);
			content2 = (TextView) view.findViewById(R.id.header_cw_taskresult_content2);
			likeBox = (CheckBox) view.findViewById(R.id.header_cw_taskresult_like);
			commentButton = (ImageButton) view.findViewById(R.id.header_cw_taskresult_comment);
			moreButton = (ImageButton) view.findViewById(R.id.header_cw_taskresult_more);

            imageView.setOnClickListener(this);
            likeBox.setOnClickListener(this);
            commentButton.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            userImage1.setOnClickListener(this);
            userImage2.setOnClickListener(this);
		}
		
		public void setListener(OnTaskResultListener listener) {
			this.listener = listener;
		}

		public void bind(FinishTaskInfo taskResult) {
			this.taskResult = taskResult;
			
			username1.setText(taskResult.getTaskPetNickname());
			username2.setText(taskResult.getPetNickname());
			content1.setText(taskResult.getTaskDescription());
			content2.setText(taskResult.getContent());
			// The box state always comes from the model, so the model has to record each toggle
			// for the state to survive a rebind.
			likeBox.setChecked(this.taskResult.isLike());

            ImageLoader.getInstance().displayImage(taskResult.getTaskPetIconUrl(), userImage1, TorvoVexApplication.displayOptions);
            ImageLoader.getInstance().displayImage(taskResult.getPetIconUrl(), userImage2, TorvoVexApplication.displayOptions);
            // Video tasks show the VideoView with a media controller and start playback. Every
            // other task hides it and loads the content URL into the image view.
            if (taskResult.isVideo()) {
                videoView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                Uri uri = Uri.parse(taskResult.getContentUrl());
                videoView.setMediaController(new MediaController(this.context));
                videoView.setVideoURI(uri);
                videoView.start();
            }
            else {
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(taskResult.getContentUrl(), imageView, TorvoVexApplication.displayOptions);
            }
		}

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.header_cw_taskresult_image:
                    if (listener != null)
                        listener.onImageClick(taskResult.getContentUrl());
                    break;
                case R.id.header_cw_taskresult_like:
                    if (listener != null) {
                        // The box has already toggled when the click arrives. Its new state is
                        // written back to the model before it is reported, so the next bind keeps
                        // it. This happens only when a listener is set.
                        taskResult.setLike(likeBox.isChecked());
                        listener.onLikeChanged(taskResult.getFinishTaskId(), likeBox.isChecked());
                    }
                    break;
                case R.id.header_cw_taskresult_comment:
                    if (listener != null)
                        listener.onCommentClick(taskResult.getFinishTaskId());
                    break;
                case R.id.header_cw_taskresult_more:
                    if (listener != null)
                        listener.onMoreClick(taskResult.getFinishTaskId());
                    break;
                // userImage1 is the task's pet and userImage2 the pet of this result, matching the
                // two nicknames bound above.
                case R.id.header_cw_taskresult_userimage1:
                    if (listener != null)
                        listener.onUserClick(taskResult.getTaskPetId());
                    break;
                case R.id.header_cw_taskresult_userimage2:
                    if (listener != null)
                        listener.onUserClick(taskResult.getPetId());
                    break;
            }
        }
    }
	
	private static class CommentViewHolder {

		private TextView contentView;

		public CommentViewHolder(View view) {
			contentView = (TextView) view.findViewById(R.id.item_cw_taskresult_comment_content);
		}

		public void bind(Comment comment) {
			// The text reads "nickname: content", and the span covers only the nickname's
			// characters. For example, nickname "Mimi" and content "hi" give "Mimi: hi", with
			// characters 0 to 4 coloured dark grey.
			SpannableStringBuilder builder = new SpannableStringBuilder(comment.getCommentPetNickname() + ": " + comment.getContent());
			builder.setSpan(new ForegroundColorSpan(Color.rgb(50, 50, 50)), 0, comment.getCommentPetNickname().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			contentView.setText(builder);
		}
	}
}

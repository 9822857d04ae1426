/*
 * Shows a list of comments and forwards user actions to a CommentListener. Each row has an author,
 * time, text, like count, a button bar that starts hidden, and the comment's replies.
 * updateComments replaces or appends pages. The row holder is also the click and long-click
 * listener for its buttons and reply rows: each bind stores the comment, and for replies the reply
 * too, in view tags, and the handlers read them back to tell the listener which item was touched.
 */
package com.torvovex.torvovex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.model.Comment;
import com.torvovex.torvovex.model.CommentList;
import com.torvovex.torvovex.model.CommentReply;
import com.torvovex.www.R;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter {
	private CommentList comments;
	private LayoutInflater inflater;
	/**
	 * False with the one-argument constructor; when true, the like count label is hidden on every
	 * row.
	 */
	private boolean hideSupport;
	private CommentListener listener;
	private static Drawable supportIcon;
	
	public CommentListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		
		if (supportIcon == null) {
			supportIcon = context.getResources().getDrawable(R.mipmap.support);
			int size = context.getResources().getDimensionPixelOffset(R.dimen.item_article_support_size);
			supportIcon.setBounds(0, 0, size, size);
		}
	}
	
	public CommentListAdapter(Context context, boolean hideSupport) {
		inflater = LayoutInflater.from(context);
		this.hideSupport = hideSupport;
		
		if (supportIcon == null) {
			supportIcon = context.getResources().getDrawable(R.mipmap.support);
			int size = context.getResources().getDimensionPixelOffset(R.dimen.item_article_support_size);
			supportIcon.setBounds(0, 0, size, size);
		}
	}
	
	public Comment getComment(int position) {
		return comments == null ? null : comments.getComment(position);
	}
	public CommentList getComments() {
		return comments;
	}
	/**
	 * Holders copy the listener only when getView creates them, so set it before the list builds
	 * rows; rows already made keep the listener they were given.
	 */
	public void setListener(CommentListener listener) {
		this.listener = listener;
	}
	/**
	 * Replaces the list when clear is set or none exists yet, and otherwise appends the page;
	 * unlike ArticleListAdapter, it writes nothing to the cache.
	 */
	public void updateComments(CommentList cs, boolean clear) {
		if (clear || comments == null) {
			comments = cs;
		} else {
			comments.append(cs);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return comments == null ? 0 : comments.getCount();
	}
	@Override
	public Object getItem(int position) {
		return getComment(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment comment = comments.getComment(position);
		CommentViewHolder h;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_comment, null);
			h = new CommentViewHolder(convertView);
			h.inflater = inflater;
			h.listener = listener;
			convertView.setTag(h);
		} else {
			h = (CommentViewHolder) convertView.getTag();
		}
		h.bind(comment, hideSupport);
		return convertView;
	}
	
	public interface CommentListener {
		void onDelete(Comment comment);
		void onSupportChanged(Comment comment, boolean support);
		void onReply(Comment comment);
		void onReplyClick(Comment comment, CommentReply reply);
		void onReplyLongClick(Comment comment, CommentReply reply);
	}
	
	private static class CommentViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private LayoutInflater inflater;
		private ImageView avatar;
		private TextView userName, date, content, supportCount;
		private LinearLayout replyContainer;
		private View buttonBar;
		private Button deleteButton, replyButton;
		private CheckBox supportCheckBox;
		private CommentListener listener;
		
		public CommentViewHolder(View convertView) {
			avatar = (ImageView)convertView.findViewById(R.id.item_comment_user_icon);
			userName = (TextView)convertView.findViewById(R.id.item_comment_user_name);
			date = (TextView)convertView.findViewById(R.id.item_comment_date);
			
			content = (TextView)convertView.findViewById(R.id.item_comment_content);
			supportCount = (TextView)convertView.findViewById(R.id.item_comment_support);
			replyContainer = (LinearLayout)convertView.findViewById(R.id.item_comment_reply);
			
			buttonBar = convertView.findViewById(R.id.item_comment_buttons);
			deleteButton = (Button)buttonBar.findViewById(R.id.item_comment_button_delete);
			deleteButton.setOnClickListener(this);
			supportCheckBox = (CheckBox)buttonBar.findViewById(R.id.item_comment_button_support);
			supportCheckBox.setOnClickListener(this);
			replyButton = (Button)buttonBar.findViewById(R.id.item_comment_button_reply);
			replyButton.setOnClickListener(this);
			
			supportCount.setCompoundDrawables(supportIcon, null, null, null);
		}
		
		public void bind(Comment comment, boolean hideSupport) {
			// The delete button reads 删除 on the viewer's own comments and 举报 on others', decided
			// by comparing the comment's user id with the current application user's.
			boolean canDelete = comment.getUserId().equals(TorvoVexApplication.user.getUserId());
			// Reset on every bind so a recycled row never keeps another comment's open button bar.
			buttonBar.setVisibility(View.GONE);
			// Tags carry the comment bound to this row, so onClick can report it without a
			// position lookup.
			deleteButton.setTag(comment);
			supportCheckBox.setTag(comment);
			replyButton.setTag(comment);
			deleteButton.setText(canDelete ? "删除" : "举报");
			supportCheckBox.setChecked(comment.isLiked());
			
			userName.setText(comment.getNickname());
			date.setText(comment.getTimeAgo());
			content.setText(comment.getContent());
			
			int count = comment.getLikeCount();
			supportCount.setText(count > 0 ? count + "" : "");
			supportCount.setVisibility(hideSupport ? View.GONE : View.VISIBLE);
			ImageLoader.getInstance().displayImage(comment.getHeadImageUrl(), avatar, TorvoVexApplication.displayOptions);
			
			if (comment.hasReplies()) {
				replyContainer.setVisibility(View.VISIBLE);
				// Cleared before rebuilding because a recycled row still holds the reply views of
				// the comment it showed before.
				replyContainer.removeAllViews();
				ArrayList<CommentReply> rs = comment.getReplies();
				for (int i=0, len=rs.size(); i<len; ++i) {
					CommentReply reply = rs.get(i);
					TextView view = (TextView) inflater.inflate(R.layout.item_reply, null);
					view.setText(reply.buildText());
					// Two keyed tags hold the comment and the reply, which the default branch of
					// onClick and onLongClick read back.
					view.setTag(R.id.tag_comment, comment);
					view.setTag(R.id.tag_reply, reply);
					view.setOnClickListener(this);
					view.setOnLongClickListener(this);
					replyContainer.addView(view);
				}
			} else {
				replyContainer.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onClick(View v) {
			// With no listener, as in MessageActivity, clicks are ignored.
			if (listener == null) {
				return;
			}
			switch (v.getId()) {
				case R.id.item_comment_button_delete:
					listener.onDelete((Comment)v.getTag());
					break;
				case R.id.item_comment_button_reply:
					listener.onReply((Comment)v.getTag());
					break;
				case R.id.item_comment_button_support:
					// By the time onClick runs, the CheckBox has already toggled, so isChecked is
					// the new like state.
					if ((v instanceof CheckBox)) {
						listener.onSupportChanged((Comment)v.getTag(), ((CheckBox)v).isChecked());
					}
					break;
				// Any other id belongs to one of the reply rows registered in bind, the only other
				// views using this listener.
				default:
					listener.onReplyClick(
							(Comment)v.getTag(R.id.tag_comment),
							(CommentReply)v.getTag(R.id.tag_reply));
					break;
			}
		}
		
		@Override
		public boolean onLongClick(View v) {
			if (listener == null) {
				// Without a listener the long press is not consumed, and the system handles it as
				// usual.
				return false;
			}
			listener.onReplyLongClick(
					(Comment)v.getTag(R.id.tag_comment),
					(CommentReply)v.getTag(R.id.tag_reply));
			// Returning true consumes the long press, so the click handler is not also called for
			// it.
			return true;
		}
	}
}

/*
 * Shows a MessageList of notices as list rows, each with title, content, date and an image loaded
 * through ImageLoader. setNotices replaces the held list or appends the new page to it before
 * redrawing. getView binds recycled rows through a ViewHolder kept in the row's tag. isEnabled
 * reads each notice's entry type so that only some rows react to taps.
 */
package com.torvovex.torvovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.model.MessageList;
import com.torvovex.torvovex.model.NoticeItem;
import com.torvovex.www.R;

/**
 * 通知列表适配器
 */
public class NoticeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private MessageList notices;

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文对象
	 * @param notices
	 *            数据列表
	 */
	public NoticeAdapter(Context context, MessageList notices) {
		inflater = LayoutInflater.from(context);
		this.notices = notices;
	}

	/**
	 * 获取指定位置的通知
	 * 
	 * @param position
	 *            项目位置
	 * @return 选定的通知
	 */
	public NoticeItem getNotice(int position) {
		// Null only when no list is held; other positions go straight to MessageList.getItem.
		return notices == null ? null : notices.getItem(position);
	}

	/**
	 * 获取消息列表
	 * 
	 * @return 当前通知列表
	 */
	public MessageList getNotices() {
		return notices;
	}

	/**
	 * 设置（或附加）新的通知列表
	 * 
	 * @param notices
	 *            通知列表
	 * @param replace
	 *            设置还是附加，true为设置，false为附加
	 */
	public void setNotices(MessageList notices, boolean replace) {
		// With no list held yet there is nothing to append to, so an append request also just
		// stores the given list.
		if (replace || this.notices == null) {
			this.notices = notices;
		} else {
			// Appending merges into the held MessageList object, so a reference obtained earlier
			// from getNotices sees the new notices.
			this.notices.append(notices);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notices == null ? 0 : notices.getCount();
	}

	@Override
	public Object getItem(int position) {
		return getNotice(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NoticeItem notice = notices.getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_notice, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(notice);
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Without a list no row is tappable.
		if (notices == null) {
			return false;
		}
		// A notice whose entry type is openimage or openbrowser is enabled; one with any other
		// type, or a null type, is shown but ignores taps. The equals calls are made on the
		// literals, so a null type is never dereferenced.
		String action = notices.getItem(position).getEntryType();

		/* 只有 openimage 和 openbrowser 类型的通知可以点击 */
		return "openimage".equals(action) || "openbrowser".equals(action);
	}

	/**
	 * 通知项视图
	 */
	private static class ViewHolder {
		TextView titleView;
		ImageView imageView;
		TextView contentView;
		TextView dateView;

		/**
		 * 初始化控件
		 * 
		 * @param v
		 *            视图
		 */
		public ViewHolder(View v) {
			titleView = (TextView) v.findViewById(R.id.item_notice_title);
			imageView = (ImageView) v.findViewById(R.id.item_notice_image);
			contentView = (TextView) v.findViewById(R.id.item_notice_content);
			dateView = (TextView) v.findViewById(R.id.item_notice_date);
		}

		/**
		 * 绑定数据
		 * 
		 * @param notice
		 *            数据对象
		 */
		public void bind(NoticeItem notice) {
			titleView.setText(notice.getTitle());
			contentView.setText(notice.getContent());
			dateView.setText(notice.getDate());
			ImageLoader.getInstance().displayImage(notice.getImageUrl(), imageView,
					TorvoVexApplication.displayOptions);
		}
	}
}

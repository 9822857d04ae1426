/*
 * Feeds a list view with VersionInfo entries, one row per entry, showing the title, the
 * description and an icon loaded by the shared ImageLoader. The adapter keeps the list reference
 * it was given, so setItems either swaps that reference or appends into it, then asks the view to
 * redraw. getView reuses recycled rows through the ViewHolder kept in each row's tag.
 */
package com.torvovex.torvovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.model.VersionInfo;
import com.torvovex.torvovex.widget.CornerImageView;
import com.torvovex.www.R;

import java.util.ArrayList;

public class FavoritesAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<VersionInfo> items;

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文对象
	 * @param items
	 *            数据列表
	 */
	public FavoritesAdapter(Context context, ArrayList<VersionInfo> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	/**
	 * 获取指定位置的“书籍”
	 * 
	 * @param position
	 *            项目位置
	 * @return 选定的“书籍”
	 */
	public VersionInfo getFavorite(int position) {
		// Returns null only when no list has been set; an out-of-range position still throws from
		// ArrayList.get.
		return items == null ? null : items.get(position);
	}

	/**
	 * 获取图书列表
	 * 
	 * @return 当前图书列表
	 */
	public ArrayList<VersionInfo> getItems() {
		return items;
	}

	/**
	 * 设定（或追加）新的书籍列表
	 * 
	 * @param items
	 *            书籍列表
	 * @param replace
	 *            设置还是追加，真为设置，假为追加
	 */
	public void setItems(ArrayList<VersionInfo> items, boolean replace) {
		if (replace) {
			this.items = items;
		} else {
			// Appending adds into the list held here, which is the caller's own list when it came
			// from the constructor or a replace, so that caller sees the added entries too.
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getFavorite(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VersionInfo favorite = items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_favorites, null);
			holder = new ViewHolder(convertView);
			// Storing the holder on the row lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(favorite);
		return convertView;
	}

	private static class ViewHolder {
		TextView titleView;
		TextView authorView;
		CornerImageView coverView;

		public ViewHolder(View v) {
			titleView = (TextView) v.findViewById(R.id.item_favorites_title);
			authorView = (TextView) v.findViewById(R.id.item_favorites_author);
			coverView = (CornerImageView) v
					.findViewById(R.id.item_favorites_image);
		}

		public void bind(VersionInfo favorite) {
			titleView.setText(favorite.getTitle());
			// The row's author view shows the description, not a separate author field.
			authorView.setText(favorite.getDescription());
			ImageLoader.getInstance().displayImage(favorite.getIconUrl(), coverView,
					TorvoVexApplication.displayOptions);
		}
	}
}

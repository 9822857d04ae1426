/*
 * Lays out a ProductDetail as a non-clickable list of content blocks, where block type 1 becomes
 * an image row and every other type becomes a styled text row. getItemViewType, getViewTypeCount
 * and the layout choice in getView use the same type test, so the recycler hands back only rows
 * built with the matching layout. Image rows are sized from the screen width and the block's
 * aspect ratio, then filled from a file fetched through ApiManager. A GIF decode is tried first,
 * with a down-sampled bitmap if that throws.
 */
package com.torvovex.torvovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.FileCallback;
import com.torvovex.torvovex.model.ContentBlock;
import com.torvovex.torvovex.model.ProductDetail;
import com.torvovex.www.R;

import pl.droidsonroids.gif.GifDrawable;

public class ProductInfoAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ProductDetail productInfo;
	private int screenWidth;

	public ProductInfoAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// Image rows span this width, read once at construction.
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 设定商品详细信息
	 * 
	 * @param productInfo
	 *            商品信息
	 */
	public void setProductInfo(ProductDetail productInfo) {
		this.productInfo = productInfo;
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return productInfo == null ? 0 : productInfo.getBlockCount();
	}

	@Override
	public Object getItem(int position) {
		// Blocks are reached only through productInfo inside getView; callers get null here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 maps to view type 1 and everything else to 0, within the two types declared by
		// getViewTypeCount.
		int type = productInfo.getBlock(position).getTypeCode();
		switch (type) {
		case 1:
			return 1;
		default:
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentBlock block = productInfo.getBlock(position);
		ViewHolder holder;
		if (convertView == null) {
			int resId = 0;
			switch (block.getTypeCode()) {
			case 1:
				resId = R.layout.item_product_info_image;
				break;
			default:
				resId = R.layout.item_product_info_content;
				break;
			}
			convertView = inflater.inflate(resId, null);
			holder = new ViewHolder(convertView, resId);
			holder.width = screenWidth;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(block);
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	private static class ViewHolder {
		private int viewType;
		private ImageView imageView;
		private TextView textView;
		private int width;

		public ViewHolder(View v, int resId) {
			// The layout resource id doubles as the view type, and bind switches on it to know
			// which of the two views was looked up.
			viewType = resId;
			switch (resId) {
			case R.layout.item_product_info_image:
				imageView = (ImageView) v
						.findViewById(R.id.item_product_info_image);
				break;
			case R.layout.item_product_info_content:
				textView = (TextView) v
						.findViewById(R.id.item_product_info_content);
				break;
			}
		}

		public void bind(ContentBlock block) {
			switch (viewType) {
			case R.layout.item_product_info_image:
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				// Keeps the block's aspect ratio at full width: a 1080 px screen and an 800 by 600
				// block give a height of 1080 * 600 / 800 = 810 px.
				lp.height = (int) (width * 1.0 * block.getHeight() / block.getWidth());
				imageView.setLayoutParams(lp);
				imageView.setImageResource(R.mipmap.loading);
				// The tag records which URL this row now expects, since the row may be recycled
				// before the download finishes.
				imageView.setTag(block.getUrl());

				ApiManager.fetchCachedFile(block.getUrl(), new FileCallback() {
					@Override
					public void onComplete(String url, String path) {
						// A result for a URL other than the current tag belongs to an earlier
						// binding of this recycled row and is dropped.
						if (url.equals(imageView.getTag())) {
							/*支持动态图片显示*/
							try {
								GifDrawable drawable = new GifDrawable(path);
								imageView.setImageDrawable(drawable);
							} catch (Exception e) {
								BitmapFactory.Options options = new BitmapFactory.Options();

								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(path, options);
								// The sample size is the image width over 600, rounded up, which
								// shrinks wide images: 1300 px gives ceil(2.17) = 3, while any
								// width up to 600 px gives 1, full size.
								options.inSampleSize = (int) Math
										.ceil(options.outWidth / 600.0f);
								options.inJustDecodeBounds = false;

								// 得到最后的图片
								Bitmap bitmap = BitmapFactory.decodeFile(path,
										options);

								// If the final decode fails, the loading placeholder set in bind
								// stays.
								if (bitmap != null) {
									imageView.setImageBitmap(bitmap);
								}
							}
						}
					}
				});
				break;
			case R.layout.item_product_info_content:
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						block.getFontSizeOrDefault());
				textView.setGravity(block.getAlignValue());
				textView.setTextColor(block.getFontColorValue());
				textView.setText(block.getWords());
				break;
			}
		}
	}
}

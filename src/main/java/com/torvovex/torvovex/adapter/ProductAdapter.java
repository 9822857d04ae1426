/*
 * Shows a SideProductList as rows with title, subtitle, cover image, a badge and an action button,
 * and reports button taps by product id to an OnProductClickListener. The list is persisted
 * through CacheUtils under the key productpage: setProducts writes the current list after every
 * replace or append, and the constructor reads it back when given no list. Each row's ViewHolder
 * also listens to the cover download so a loading indicator shows until the image arrives, fails
 * or is cancelled.
 */
package com.torvovex.torvovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.model.ProductItem;
import com.torvovex.torvovex.model.SideProductList;
import com.torvovex.torvovex.widget.CornerImageView;
import com.torvovex.torvovex.widget.LoadingIndicator2;
import com.torvovex.www.R;

public class ProductAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private OnProductClickListener listener;
	private SideProductList products;

	public ProductAdapter(Context context, SideProductList products) {
		inflater = LayoutInflater.from(context);
		// A null argument makes the adapter start from whatever object CacheUtils holds under
		// productpage, which is what setProducts writes.
		this.products = products != null ? products
				: (SideProductList) CacheUtils.readObject("productpage");
	}

	/**
	 * 获取商品信息
	 * 
	 * @param position
	 *            项目位置
	 * @return 选定的商品
	 */
	public ProductItem getProduct(int position) {
		return products == null ? null : products.getItem(position);
	}

	/**
	 * 获取商品列表
	 * 
	 * @return 当前商品列表
	 */
	public SideProductList getProducts() {
		return products;
	}

	/**
	 * 设置商品按钮的事件监听器
	 * 
	 * @param listener
	 *            事件监听器
	 */
	public void setListener(OnProductClickListener listener) {
		// Holders copy the listener only when their row is first inflated, so a listener set after
		// rows exist reaches only rows created later; set it before the list first draws.
		this.listener = listener;
	}

	/**
	 * 设置（或附加）新的商品列表
	 * 
	 * @param products
	 *            商品列表
	 * @param replace
	 *            设置还是附加，true为设置，false为附加
	 */
	public void setProducts(SideProductList products, boolean replace) {
		// An append with no list held stores the given list, the same as a replace.
		if (replace || this.products == null) {
			this.products = products;
		} else {
			this.products.append(products);
		}
		// The stored object is the merged list after an append, not just the new page, so the
		// cache matches what the adapter shows.
		CacheUtils.writeObject(this.products, "productpage");
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return products == null ? 0 : products.getCount();
	}

	@Override
	public Object getItem(int position) {
		return getProduct(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductItem product = products.getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_product, null);
			holder = new ViewHolder(convertView);
			holder.listener = listener;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// bind overwrites productId on every call, so a recycled row's button reports the product
		// currently shown in it.
		holder.bind(product);
		return convertView;
	}

	public interface OnProductClickListener {
		/**
		 * 点击商品按钮事件处理函数
		 * 
		 * @param productId
		 *            商品ID号
		 */
		public void onProductClick(String productId);
	}

	/**
	 * One holder per inflated row. It is both the click listener for the row's button and the
	 * loading listener for its cover image, so both callbacks act on this row's own views.
	 */
	private static class ViewHolder implements View.OnClickListener,
			ImageLoadingListener {
		OnProductClickListener listener;
		String productId;
		TextView titleView;
		TextView subtitleView;
		CornerImageView coverView;
		LoadingIndicator2 indicator;
		ImageView badgeView;
		ImageButton button;

		/**
		 * 初始化控件
		 * 
		 * @param v
		 *            视图
		 */
		public ViewHolder(View v) {
			titleView = (TextView) v.findViewById(R.id.item_product_title);
			subtitleView = (TextView) v.findViewById(R.id.item_product_subtitle);
			coverView = (CornerImageView) v
					.findViewById(R.id.item_product_image);
			indicator = (LoadingIndicator2) v
					.findViewById(R.id.item_product_indicator);
			badgeView = (ImageView) v.findViewById(R.id.item_product_torvovex);
			button = (ImageButton) v.findViewById(R.id.item_product_button);
			button.setOnClickListener(this);
		}

		/**
		 * 绑定数据
		 * 
		 * @param product
		 *            数据对象
		 */
		public void bind(ProductItem product) {
			productId = product.getArProductId();
			titleView.setText(product.getTitle());
			subtitleView.setText(product.getSubtitle());
			badgeView.setVisibility(product.isBadge() ? View.VISIBLE
					: View.GONE);
			// The button is shown only for a non-null, non-empty product id, so rows without an id
			// offer nothing to tap.
			button.setVisibility(productId != null && productId.length() > 0 ? View.VISIBLE
					: View.GONE);
			// Passing this as the loading listener drives the indicator: onLoadingStarted shows
			// it, and the complete, failed and cancelled callbacks all hide it.
			ImageLoader.getInstance().displayImage(product.getCoverUrl(), coverView,
					TorvoVexApplication.displayOptions, this);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			indicator.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			indicator.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			indicator.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			indicator.setVisibility(View.GONE);
		}

		@Override
		public void onClick(View v) {
			// A tap does nothing when no listener was attached at inflation time.
			if (listener != null) {
				listener.onProductClick(productId);
			}
		}
	}
}

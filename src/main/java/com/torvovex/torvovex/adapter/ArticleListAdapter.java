/*
 * Backs the home page article list and persists it under the "homepage" cache key, so a later
 * adapter can start from the last saved list. Pages arrive through updateArticles, which replaces
 * or appends, writes the whole list back and refreshes the view. Each row's holder binds the
 * title, support count and type badges. The holder also acts as the image loading listener that
 * shows an indicator while the cover loads.
 */
package com.torvovex.torvovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.app.CacheUtils;
import com.torvovex.torvovex.model.ArticleItem;
import com.torvovex.torvovex.model.ArticleList;
import com.torvovex.torvovex.widget.CornerImageView;
import com.torvovex.torvovex.widget.LoadingIndicator2;
import com.torvovex.www.R;

public class ArticleListAdapter extends BaseAdapter {
	private ArticleList articles;
	private LayoutInflater inflater;
	/**
	 * Loaded and sized once and shared by all instances, since setCompoundDrawables uses the
	 * bounds already set on the drawable.
	 */
	private static Drawable supportIcon;
	
	public ArticleListAdapter(Context context, ArticleList as) {
		inflater = LayoutInflater.from(context);
		// With no list passed, the list saved by the last updateArticles call is read back; if
		// that read yields null, getCount reports 0.
		if (as == null) {
			as = (ArticleList)CacheUtils.readObject("homepage");
		}
		articles = as;
		if (supportIcon == null) {
			supportIcon = context.getResources().getDrawable(R.mipmap.support);
			int size = context.getResources().getDimensionPixelOffset(R.dimen.item_article_support_size);
			supportIcon.setBounds(0, 0, size, size);
		}
	}
	
	/**
	 * Returns null instead of throwing while no list is loaded, and getItem passes that through.
	 */
	public ArticleItem getArticle(int position) {
		return articles == null ? null : articles.getArticle(position);
	}
	public ArticleList getArticles() {
		return articles;
	}
	/**
	 * clear replaces the list. Otherwise the page is appended to the current list, or becomes the
	 * list when there is none yet. Either way the full list is written back to the cache.
	 */
	public void updateArticles(ArticleList as, boolean clear) {
		if (clear || articles == null) {
			articles = as;
		} else {
			articles.append(as);
		}
		CacheUtils.writeObject(articles, "homepage");
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return articles == null ? 0 : articles.getCount();
	}
	@Override
	public Object getItem(int position) {
		return getArticle(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reached only when getCount is above 0, so articles is non-null here.
		ArticleItem item = articles.getArticle(position);
		ArticleViewHolder h;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_article, null);
			h = new ArticleViewHolder(convertView);
			convertView.setTag(h);
		} else {
			h = (ArticleViewHolder) convertView.getTag();
		}
		h.bind(item);
		return convertView;
	}
	
	private static class ArticleViewHolder implements ImageLoadingListener {
		TextView titleView, supportView;
		CornerImageView coverView;
		ImageView playIcon;
		ImageView arIcon, productIcon, videoIcon, gifIcon;
		LoadingIndicator2 loadingIndicator;
		
		public ArticleViewHolder(View convertView) {
			titleView = (TextView)convertView.findViewById(R.id.item_article_title);
			coverView = (CornerImageView)convertView.findViewById(R.id.item_article_image);
			supportView = (TextView)convertView.findViewById(R.id.item_article_support);
			supportView.setCompoundDrawables(supportIcon, null, null, null);
			
			playIcon = (ImageView)convertView.findViewById(R.id.item_article_play);
			arIcon = (ImageView)convertView.findViewById(R.id.item_article_ar);
			productIcon = (ImageView)convertView.findViewById(R.id.item_article_product);
			videoIcon = (ImageView)convertView.findViewById(R.id.item_article_video);
			gifIcon = (ImageView)convertView.findViewById(R.id.item_article_gif);
			loadingIndicator = (LoadingIndicator2)convertView.findViewById(R.id.item_article_indicator);
		}
		
		public void bind(ArticleItem item) {
			titleView.setText(item.getName());
			supportView.setText(item.getSupportCount());
			arIcon.setVisibility(item.hasArType() ? View.VISIBLE : View.GONE);
			productIcon.setVisibility(item.hasProductType() ? View.VISIBLE : View.GONE);
			videoIcon.setVisibility(item.hasMovieType() ? View.VISIBLE : View.GONE);
			gifIcon.setVisibility(item.hasGifType() ? View.VISIBLE : View.GONE);
			// The play overlay copies the video badge's visibility, so this line must stay after
			// videoIcon is set.
			playIcon.setVisibility(videoIcon.getVisibility());
			// The holder itself is the listener, so the callbacks below toggle this row's
			// indicator: shown on start, hidden on completion, failure or cancellation.
			ImageLoader.getInstance().displayImage(item.getImageUrl(), coverView, TorvoVexApplication.displayOptions, this);
		}
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			loadingIndicator.setVisibility(View.VISIBLE);
		}
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			loadingIndicator.setVisibility(View.GONE);
		}
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			loadingIndicator.setVisibility(View.GONE);
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			loadingIndicator.setVisibility(View.GONE);
		}
	}
}

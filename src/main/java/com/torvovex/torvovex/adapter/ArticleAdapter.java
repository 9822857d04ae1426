/*
 * Feeds a ListView that shows one article followed by its comments. Rows 0 to blockCount-1 render
 * the article's content blocks, each through a holder whose layout is chosen by the block's type
 * code. When the comment list is non-empty, a header row, one row per comment and a footer row
 * follow. getCount, getItemViewType, getView and isEnabled all derive their answers from these
 * same position ranges, so a layout change must touch all of them together. Block images arrive
 * asynchronously through ApiManager.fetchCachedFile, and video covers come through AudioPlayer.
 */
package com.torvovex.torvovex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.api.ApiManager;
import com.torvovex.torvovex.api.AudioPlayer;
import com.torvovex.torvovex.api.FileCallback;
import com.torvovex.torvovex.model.Article;
import com.torvovex.torvovex.model.Comment;
import com.torvovex.torvovex.model.CommentList;
import com.torvovex.torvovex.model.ContentBlock;
import com.torvovex.torvovex.widget.LoadingIndicator2;
import com.torvovex.torvovex.widget.VideoView;
import com.torvovex.www.R;

import pl.droidsonroids.gif.GifDrawable;

public class ArticleAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Article infos;
	private CommentList comments;
	private int screenWidth;
	/**
	 * Loaded once by the first adapter and shared by all instances; its bounds are set here
	 * because setCompoundDrawables draws with the bounds already on the drawable.
	 */
	private static Drawable supportIcon;
	
	public ArticleAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		
		if (supportIcon == null) {
			supportIcon = context.getResources().getDrawable(R.mipmap.support);
			int size = context.getResources().getDimensionPixelOffset(R.dimen.item_article_support_size);
			supportIcon.setBounds(0, 0, size, size);
		}
	}
	
	public void setInfos(Article infos) {
		this.infos = infos;
		notifyDataSetChanged();
	}
	public void setComments(CommentList comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	/**
	 * Header and footer add two rows only when there is at least one comment. Example: 5 blocks
	 * and 3 comments give 10 rows, with the header at 5, comments at 6 to 8 (index = position - 5
	 * - 1) and the footer at 9; with 0 comments there are just 5 rows.
	 */
	@Override
	public int getCount() {
		if (infos == null) {
			return 0;
		}
		if (comments == null) {
			return infos.getBlockCount();
		} else {
			int infoCount = infos.getBlockCount();
			if (comments.getCount() > 0) {
				return infoCount + comments.getCount() + 2;
			} else {
				return infoCount;
			}
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Returned values run from 0 to 6 and must stay below getViewTypeCount. Block codes 1 to 4 map
	 * to 1, 0, 3 and 2; rows past the blocks get 4 for the header, 5 for the footer and 6 for a
	 * comment.
	 */
	@Override
	public int getItemViewType(int position) {
		int infoCount = infos.getBlockCount();
		if (position < infoCount) {
			switch (infos.getBlock(position).getTypeCode()) {
				case 1: // image
					return 1;
				case 2: // content
					return 0;
				case 3: // video
					return 3;
				case 4: // title
					return 2;
			}
		}
		if (position == infoCount) {
			return 4;
		} else if (position == infoCount + comments.getCount() + 1) {
			return 5;
		} else {
			return 6;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int infoCount = infos.getBlockCount();
		if (position < infoCount) {
			InfoHolder h;
			ContentBlock block = infos.getBlock(position);
			if (convertView == null) {
				// The layout id, not the block code, becomes the holder's type, so a recycled view
				// fits only blocks of the same code. getItemViewType keeps the framework from
				// handing over a view built from another layout.
				int resId = 0;
				switch (block.getTypeCode()) {
					case 1:
						resId = R.layout.item_article_info_image;
						break;
					case 2:
						resId = R.layout.item_article_info_content;
						break;
					case 3:
						resId = R.layout.item_article_info_video;
						break;
					case 4:
						resId = R.layout.item_article_info_title;
						break;
				}
				convertView = inflater.inflate(resId, null);
				h = new InfoHolder(convertView, resId);
				h.width = screenWidth;
				convertView.setTag(h);
			} else {
				h = (InfoHolder) convertView.getTag();
			}
			// Must come before bind, because bind reads selected when choosing the content text
			// colour.
			h.setSelected(infos.isFirstBlockVideo());
			h.bind(block, infos);
		} else if (position == infoCount) {
			// 评论头部
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_comment_header, null);
			}
		} else if (position == infoCount + comments.getCount() + 1) {
			// 评论尾部
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_comment_footer, null);
			}
		} else {
			// 评论
			Comment comment = comments.getComment(position - infoCount - 1);
			CommentHolder h;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_comment, null);
				h = new CommentHolder(convertView);
				convertView.setTag(h);
			} else {
				h = (CommentHolder) convertView.getTag();
			}
			h.bind(comment);
			// Names turn white when the article's first block is a video and black otherwise.
			h.setNameSelected(infos.isFirstBlockVideo());
		}
		return convertView;
	}
	
	@Override
	public int getViewTypeCount() {
		return 7;
	}
	/**
	 * Only video rows and the footer are clickable. The footer test requires the last row to lie
	 * past the blocks: with 5 blocks and 3 comments, position 9 qualifies. With no comments, the
	 * last row, 4, is a block and stays disabled unless it is a video.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 3
				|| (position == getCount() - 1 && position > infos.getBlockCount());
	}
	
	/**
	 * Caches the views of one article row. Its type is the layout resource id; only the views of
	 * that layout are looked up, and the rest stay null.
	 */
	private static class InfoHolder {
		private int type, width;
		private String title, thumbUrl;
		private boolean selected;
		
		private TextView contentView, titleView, authorView;
		private VideoView videoView;
		private ImageView imageView;
		private LoadingIndicator2 loadingIndicator;
		
		public InfoHolder(View convertView, int type) {
			this.type = type;
			switch (type) {
				case R.layout.item_article_info_content:
					contentView = (TextView)convertView.findViewById(R.id.item_article_info_content);
					break;
				case R.layout.item_article_info_image:
					imageView = (ImageView)convertView.findViewById(R.id.item_article_info_image);
					loadingIndicator = (LoadingIndicator2)convertView.findViewById(R.id.item_article_info_image_indicator);
					break;
				case R.layout.item_article_info_title:
					titleView = (TextView)convertView.findViewById(R.id.item_article_info_title);
					authorView = (TextView)convertView.findViewById(R.id.item_article_info_author);
					break;
				case R.layout.item_article_info_video:
					titleView = (TextView)convertView.findViewById(R.id.item_article_info_video_title);
					authorView = (TextView)convertView.findViewById(R.id.item_article_info_video_author);
					videoView = (VideoView)convertView.findViewById(R.id.item_article_info_video);
					break;
			}
		}
		
		public void bind(ContentBlock block, Article article) {
			switch (type) {
				case R.layout.item_article_info_content:
					contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, block.getFontSizeOrDefault());
					contentView.setGravity(block.getAlignValue());
					contentView.setTextColor(block.getFontColorOrDefault(selected));
					contentView.setText(block.getWords());
					contentView.setBackgroundColor(block.getBackColorValue());
					break;
				case R.layout.item_article_info_image:
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					// Scales the block's aspect ratio to the screen width, with 1.0 forcing
					// floating-point division; for example, a screen 1080 wide and a block of 800
					// by 600 give a height of 810.
					params.height = (int) (1.0 * width * block.getHeight() / block.getWidth());
					imageView.setLayoutParams(params);
					imageView.setImageResource(R.mipmap.loading);
					// The URL tag lets the callback below detect that this recycled view has since
					// been bound to another block, in which case the late result is dropped.
					imageView.setTag(block.getUrl());
					loadingIndicator.setVisibility(View.VISIBLE);
					ApiManager.fetchCachedFile(block.getUrl(), new FileCallback() {
						@Override
						public void onComplete(String url, final String filepath) {
							if (url.equals(imageView.getTag())) {
								try {
									// GIF decoding is tried first; any file it rejects falls
									// through to plain bitmap decoding.
									GifDrawable gifDrawable = new GifDrawable(filepath);
									imageView.setImageDrawable(gifDrawable);
								} catch (Exception e) {
									BitmapFactory.Options o = new BitmapFactory.Options();
									//只读取图片尺寸
									o.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(filepath, o);
									// The first decode read only the dimensions. The sample size
									// aims at roughly 600 pixels of width: 1800 wide gives 3 and
									// 500 wide gives 1. BitmapFactory rounds values that are not
									// powers of two down, so 3 acts as 2.
									o.inSampleSize = (int)Math.ceil(o.outWidth/600.0f);
									//现在读取图片内容，为已经压缩好的，将大大节约内存
									o.inJustDecodeBounds = false;
									Bitmap m = BitmapFactory.decodeFile(filepath, o);
									// A file that still fails to decode leaves the loading
									// placeholder showing, though the indicator is hidden either
									// way.
									if (m != null) {
										imageView.setImageBitmap(m);
									}
								}
								loadingIndicator.setVisibility(View.GONE);
							}
						}
					});
					break;
				case R.layout.item_article_info_title:
					titleView.setText(block.getTitle());
					authorView.setText(block.getAuthor());
					break;
				case R.layout.item_article_info_video:
					title = article.getTitle();
					thumbUrl = block.getUrl();
					titleView.setText(title);
					authorView.setText(article.getAuthor() + " 时长：" + block.getTimeLength());
					
					videoView.setTitle(title);
					// The cached bitmap is shown at once; the ImageTask handed to
					// AudioPlayer.prepare then replaces it with a captured frame.
					videoView.defaultCover.setImageBitmap(AudioPlayer.loadCachedBitmap(thumbUrl));
					AudioPlayer.prepare(thumbUrl, new ImageTask(videoView.defaultCover));
					break;
			}
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		/**
		 * doInBackground captures the frame off the UI thread, and publishProgress hands it to
		 * onProgressUpdate, which runs on the UI thread where the ImageView may be touched.
		 */
		public static class ImageTask extends AsyncTask<Integer, Bitmap, Boolean> {
			private ImageView imageView;
			
			public ImageTask(ImageView imageView) {
				this.imageView = imageView;
			}
			
			@Override
			protected Boolean doInBackground(Integer... params) {
				publishProgress(AudioPlayer.captureFrame());
				return true;
			}
			@Override
			protected void onProgressUpdate(Bitmap... p) {
				imageView.setImageBitmap(p[0]);
			}
		}
	}
	
	private static class CommentHolder {
		private ImageView icon;
		private TextView content, date, userName, support;
		
		public CommentHolder(View convertView) {
			icon = (ImageView)convertView.findViewById(R.id.item_comment_user_icon);
			userName = (TextView)convertView.findViewById(R.id.item_comment_user_name);
			date = (TextView)convertView.findViewById(R.id.item_comment_date);
			
			content = (TextView)convertView.findViewById(R.id.item_comment_content);
			support = (TextView)convertView.findViewById(R.id.item_comment_support);
			support.setCompoundDrawables(supportIcon, null, null, null);
		}
		
		public void bind(Comment comment) {
			userName.setText(comment.getNickname());
			date.setText(comment.getTimeAgo());
			content.setText(comment.getContent());
			
			int count = comment.getLikeCount();
			// Zero likes show an empty label rather than 0.
			support.setText(count > 0 ? count + "" : "");
			ImageLoader.getInstance().displayImage(comment.getHeadImageUrl(), icon, TorvoVexApplication.displayOptions);
		}
		public void setNameSelected(boolean selected) {
			userName.setTextColor(selected ? Color.WHITE : Color.BLACK);
		}
	}
}

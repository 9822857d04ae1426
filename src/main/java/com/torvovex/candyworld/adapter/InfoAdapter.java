/*
 * List adapter for a single feed entry and its comments. Row 0 is the author header, row 1 is the
 * post body, and each later row is one comment, so the row count is two plus the number of
 * comments. Each row type has its own holder, which binds its data and reports taps through one
 * InfoListener. The listener is copied into a holder only when that holder is created, so
 * setListener must be called before the list first builds its rows. setInfo, addComment and
 * setLiked change the shown data and refresh the list.
 */
package com.torvovex.candyworld.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.candyworld.model.Comment;
import com.torvovex.candyworld.model.Feed;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.candyworld.model.PetFeed;
import com.torvovex.www.R;

import java.util.ArrayList;

public class InfoAdapter extends BaseAdapter {

	/**
	 * Header taps fire onUserClick and onTalkClick; content taps fire onImageClick, onLikeChanged,
	 * onCommentClick and onMoreClick; comment spans fire onCommentUserClick and onReplyClick.
	 */
	public interface InfoListener {
		public void onReplyClick(Comment comment);
		public void onCommentClick(String infoId);
		public void onLikeChanged(String infoId, boolean isLiked);
		public void onImageClick(String path);
		public void onMoreClick(String infoId, boolean isMine);	
		public void onUserClick(String petId);
		public void onTalkClick(String petId, String petNickname);
		public void onCommentUserClick(String petId);
	}
	
	/**
	 * Header row holder that shows either a Feed or a PetFeed author, whichever was bound last.
	 * Binding one clears the other, so onClick knows which one to read.
	 */
	protected static class HeaderHolder implements View.OnClickListener {
		private ImageView avatarView;
		private TextView nameText;
		private TextView levelText;
		
		private ImageButton talkButton;
		private View talkTip;

		protected InfoListener listener;
		
		private Feed info;
		private PetFeed author;
		
		public HeaderHolder(View view) {
			avatarView = (ImageView)view.findViewById(R.id.header_cw_info_user_image);
			nameText = (TextView)view.findViewById(R.id.header_cw_info_user_name);
			levelText = (TextView)view.findViewById(R.id.header_cw_info_user_level);
			
			talkButton = (ImageButton)view.findViewById(R.id.header_cw_info_user_talk);
			talkTip = view.findViewById(R.id.header_cw_info_user_talktip);
			
			avatarView.setOnClickListener(this);
			talkButton.setOnClickListener(this);
		}

		public void bindInfo(Feed feed) {
			info = feed;
			author = null;
			
			// The talk button and its tip are hidden when the feed's pet id equals candyWorld's
			// pet id, and shown otherwise.
			int visibility = feed.getPetId().equals(TorvoVexApplication.candyWorld.getPetId()) ? View.GONE : View.VISIBLE;
			talkButton.setVisibility(visibility);
			talkTip.setVisibility(visibility);
			
			nameText.setText(feed.getPetNickname());
			// Builds the level text as Lv. followed by the level, for example Lv.7.
			levelText.setText("Lv." + feed.getPetLevel());
			ImageLoader.getInstance().displayImage(feed.getPetIconUrl(), avatarView, TorvoVexApplication.displayOptions);
		}
		
		public void bindAuthor(PetFeed feed) {
			author = feed;
			info = null;
			
			int visibility = feed.getPetId().equals(TorvoVexApplication.candyWorld.getPetId()) ? View.GONE : View.VISIBLE;
			talkButton.setVisibility(visibility);
			talkTip.setVisibility(visibility);
			
			nameText.setText(feed.getNickname());
			levelText.setText("Lv." + feed.getLevel());
			ImageLoader.getInstance().displayImage(feed.getIconUrl(), avatarView, TorvoVexApplication.displayOptions);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.header_cw_info_user_image:  {
					if (null != listener) {
						// Takes the pet id from info when it is set, and from author otherwise.
						listener.onUserClick(null != info ? info.getPetId() : author.getPetId());
					}
				}
				break;
				
			case R.id.header_cw_info_user_talk: {
					if (null != listener) {
						listener.onTalkClick(
							null != info ? info.getPetId() : author.getPetId(), 
							null != info ? info.getPetNickname() : author.getNickname()
						);
					}
				}
				break;
				
			}
		}
	}

	/**
	 * Body row holder for the post: photo, text, date, address, like state, liker names, and the
	 * comment and more buttons.
	 */
	protected static class ContentHolder implements View.OnClickListener {
		private ImageView photoView;
		private TextView contentText;
		
		private TextView dayText;
		private TextView monthText;
		
		private TextView addressText;
		private CheckBox likeBox;
		private ImageButton commentButton;
		
		private ImageButton moreButton;
		private View likeGroup;
		private TextView likeUsersText;

		protected InfoListener listener;
		
		private Feed info;
		
		public ContentHolder(View view) {
			photoView = (ImageView)view.findViewById(R.id.item_cw_info_content_image);
			contentText = (TextView)view.findViewById(R.id.item_cw_info_content_content);
			
			dayText = (TextView)view.findViewById(R.id.item_cw_info_content_date_day);
			monthText = (TextView)view.findViewById(R.id.item_cw_info_content_date_month);
			
			addressText = (TextView)view.findViewById(R.id.item_cw_info_content_address);
			likeBox = (CheckBox)view.findViewById(R.id.item_cw_info_content_like);
			commentButton = (ImageButton)view.findViewById(R.id.item_cw_info_content_comment);
			
			moreButton = (ImageButton)view.findViewById(R.id.item_cw_info_content_more);
			likeGroup = view.findViewById(R.id.item_cw_info_content_likegroup);
			likeUsersText = (TextView)view.findViewById(R.id.item_cw_info_content_likeusers);
			
			photoView.setOnClickListener(this);
			likeBox.setOnClickListener(this);
			commentButton.setOnClickListener(this);
			moreButton.setOnClickListener(this);
		}
		
		public void bind(Feed feed) {
			info = feed;

			contentText.setText(feed.getContent());
			
			addressText.setText(feed.getAddress());
			dayText.setText(feed.getDay());
			monthText.setText(feed.getMonth());
			
			likeUsersText.setText(feed.getLikePetNames());
			
			likeBox.setChecked(feed.isLiked());
			// The liker row is shown only when at least one pet likes the feed.
			likeGroup.setVisibility(feed.getLikePets().size() > 0 ? View.VISIBLE : View.GONE);

			String photo = feed.getImageUrl();
			// A null or empty image URL hides the photo view; otherwise the view is shown and the
			// image is loaded into it.
			if (null != photo && photo.length() > 0) {
				photoView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(photo, photoView, TorvoVexApplication.displayOptions);
			} else {
				photoView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.item_cw_info_content_image:  {
					if (null != listener) {
						listener.onImageClick(info.getImageUrl());
					}
				}
				break;
				
			case R.id.item_cw_info_content_like: {
					if (null != listener) {
						// The feed's liked flag is updated from the checkbox before the listener
						// is called, so a rebind keeps the new state. With no listener set, the
						// feed is left unchanged while the checkbox still toggles.
						info.setLiked(likeBox.isChecked());
						listener.onLikeChanged(info.getInfoId(), likeBox.isChecked());
					}
				}
				break;
				
			case R.id.item_cw_info_content_comment: {
					if (null != listener) {
						listener.onCommentClick(info.getInfoId());
					}
				}
				break;
				
			case R.id.item_cw_info_content_more: {
					if (null != listener) {
						// isMine is true when the feed's pet id equals candyWorld's pet id.
						listener.onMoreClick(info.getInfoId(), info.getPetId().equals(TorvoVexApplication.candyWorld.getPetId()));
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Comment row holder that builds one styled line in which the name parts and the message part
	 * are separate clickable spans.
	 */
	protected static class CommentHolder {
		private TextView contentView;
		
		protected InfoListener listener;
		
		public CommentHolder(View view) {
			contentView = (TextView)view.findViewById(R.id.item_cw_info_comment_content);
		}
		
		public void bind(final Comment comment) {
			SpannableStringBuilder builder;
			
			// A non-null reply nickname gives the form commenter 回复 replied: content; otherwise
			// the form is commenter: content.
			if (null != comment.getReplyPetNickname()) {
				builder = new SpannableStringBuilder(
					comment.getCommentPetNickname() + " 回复 " + comment.getReplyPetNickname() + ": " + comment.getContent());
				
				ClickableSpan commentSpan = new ClickableSpan() {  
					@Override
		            public void onClick(View widget) {  
		                listener.onCommentUserClick(comment.getCommentPetId());
		            }  
		              
		            @Override
		            public void updateDrawState(TextPaint ds) {  
		                ds.setUnderlineText(false);  
		                ds.setColor(Color.rgb(50, 50, 50));  
		            }
		        };
		        
		        ClickableSpan replySpan = new ClickableSpan() {  
					@Override
		            public void onClick(View widget) {  
		                listener.onCommentUserClick(comment.getReplyPetId());
		            }  
		              
		            @Override
		            public void updateDrawState(TextPaint ds) {  
		                ds.setUnderlineText(false);  
		                ds.setColor(Color.rgb(50, 50, 50));  
		            }
		        };
		        
		        ClickableSpan messageSpan = new ClickableSpan() {  
		              
		            @Override
		            public void onClick(View widget) {  
		                listener.onReplyClick(comment);
		            }  
		              
		            @Override
		            public void updateDrawState(TextPaint ds) {  
		                ds.setUnderlineText(false);  
		                ds.setColor(Color.rgb(150, 150, 150));  
		            }
		        };
		        
		        // Offsets follow the built string, where the separator between the two names is
		        // four characters long. For commenter Ann and reply Bo the text is Ann 回复 Bo: hi,
		        // so the commenter span covers 0 to 3, the reply span 7 to 9, and the message span
		        // 10 to the end.
		        int nameEnd = comment.getCommentPetNickname().length();
		        int replyStart = nameEnd + 4;
		        int replyEnd = replyStart + comment.getReplyPetNickname().length();
		        int end = builder.length();
		        
		        // Name spans draw dark grey without underline, and the message span draws a
		        // lighter grey and reports a reply tap.
		        builder.setSpan(commentSpan, 0, nameEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		        builder.setSpan(replySpan, replyStart, replyEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		        // replyEnd is the colon, so the message span starts at the space after it.
		        builder.setSpan(messageSpan, replyEnd + 1, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			} else {
				builder = new SpannableStringBuilder(
					comment.getCommentPetNickname() + ": " + comment.getContent());
				
				ClickableSpan commentSpan = new ClickableSpan() {  
					@Override
		            public void onClick(View widget) {  
		                listener.onCommentUserClick(comment.getCommentPetId());
		            }  
		              
		            @Override
		            public void updateDrawState(TextPaint ds) {  
		                ds.setUnderlineText(false);  
		                ds.setColor(Color.rgb(50, 50, 50));  
		            }
		        };
		        
		        ClickableSpan messageSpan = new ClickableSpan() {  
					@Override
		            public void onClick(View widget) {  
		                listener.onReplyClick(comment);
		            }  
		              
		            @Override
		            public void updateDrawState(TextPaint ds) {  
		                ds.setUnderlineText(false);  
		                ds.setColor(Color.rgb(150, 150, 150));  
		            }
		        };
		        
		        // For commenter Ann and content hi the text is Ann: hi, which gives a name span
		        // from 0 to 3 and a message span from 4 to the end.
		        int nameEnd = comment.getCommentPetNickname().length();
		        int end = builder.length();
		        
		        builder.setSpan(commentSpan, 0, nameEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		        // nameEnd is the colon; the message span covers the space and the content.
		        builder.setSpan(messageSpan, nameEnd + 1, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}

			contentView.setText(builder);
			// LinkMovementMethod delivers taps to the ClickableSpans; without it the spans would
			// only be styled.
			contentView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	protected LayoutInflater inflater;
	/**
	 * Handed to each holder when that holder is created.
	 */
	protected InfoListener listener;

	private Feed info;
	
	public InfoAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	public void setListener(InfoListener listener) {
		this.listener = listener;
	}
	
	/**
	 * With no feed set, the comment is dropped. Otherwise it is appended to the feed's own list
	 * and appears as the last row.
	 */
	public void addComment(Comment comment) {
		if (null != info) {
			info.getComments().add(comment);
			notifyDataSetChanged();
		}
	}
	
	public void setInfo(Feed info) {
		this.info = info;
		notifyDataSetChanged();
	}
	
	/**
	 * Adds or removes candyWorld from the liker list, with membership tested by contains. When the
	 * list already matches the requested state, the method returns without a refresh, and
	 * candyWorld is never added twice.
	 */
	public void setLiked(boolean like) {
		if (null != info) {
			ArrayList<Pet> pets = info.getLikePets();
			
			if (like) {
				if (pets.contains(TorvoVexApplication.candyWorld)) {
					return;
				}
				pets.add(TorvoVexApplication.candyWorld);
			} else {
				if (pets.contains(TorvoVexApplication.candyWorld)) {
					pets.remove(TorvoVexApplication.candyWorld);
				} else {
					return;
				}
			}
			
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		// For example, a feed with three comments gives five rows, with the comments at positions
		// 2 to 4.
		return (null == info) ? 0 : 2 + info.getComments().size();
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed; rows are bound directly from the feed.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return 0;
		}
		
		if (position == 1) {
			return 1;
		}
		
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header always binds through bindInfo from the current feed.
		if (position == 0) {
			View view;
			HeaderHolder holder;
			
			if (null == convertView) {
				view = inflater.inflate(R.layout.header_cw_info_user, null);
				holder = new HeaderHolder(view);
				// The listener is captured only here, when this holder is first inflated.
				holder.listener = listener;
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (HeaderHolder)view.getTag();
			}
			
			holder.bindInfo(info);
			return view;
		}
		
		if (position == 1) {
			View view;
			ContentHolder holder;
			
			if (null == convertView) {
				view = inflater.inflate(R.layout.item_cw_info_content, null);
				holder = new ContentHolder(view);
				holder.listener = listener;
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ContentHolder)view.getTag();
			}
			
			holder.bind(info);
			return view;
		}
	
		View view;
		CommentHolder holder;
	
		if (null == convertView) {
			view = inflater.inflate(R.layout.item_cw_info_comment, null);
			holder = new CommentHolder(view);
			holder.listener = listener;
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (CommentHolder)view.getTag();
		}
	
		// Rows from position 2 onward map to comment index position minus 2; for example, position
		// 4 shows the third comment.
		holder.bind(info.getComments().get(position - 2));
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Three types let recycled views match the header, content and comment layouts, so the
		// holder casts from getTag always match.
		return 3;
	}
}

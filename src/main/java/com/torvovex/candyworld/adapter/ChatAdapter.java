/*
 * List adapter that shows one pet's chat history, held in a single ChatList. That list is created
 * on the first added message, or replaced or merged by setHistory. Each row is one ChatMessage,
 * laid out on the right when isPet is true and on the left otherwise. Just before binding, the
 * matching pet icon URL is written into the message's tag.
 */
package com.torvovex.candyworld.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.widget.CornerImageView;
import com.torvovex.candyworld.model.ChatList;
import com.torvovex.candyworld.model.ChatMessage;
import com.torvovex.www.R;

public class ChatAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	
	private String petId;
	private ChatList history;
	
	public ChatAdapter(Context context, String petId) {
		inflater = LayoutInflater.from(context);
		this.petId = petId;
	}
	
	private static class ChatViewHolder {
		private TextView contentText;
		private CornerImageView imageView;
		
		public ChatViewHolder(View view) {
			contentText = (TextView)view.findViewById(R.id.item_cw_chat_content);
			imageView = (CornerImageView)view.findViewById(R.id.item_cw_chat_image);
		}
		
		/**
		 * The tag holds the avatar URL that getView assigns right before it calls bind.
		 */
		public void bind(ChatMessage message) {
			contentText.setText(message.getContent());
			ImageLoader.getInstance().displayImage(message.getTag(), imageView, TorvoVexApplication.displayOptions);
		}
	}
	
	public ChatMessage getMessage(int position) {
		// Returns null instead of failing when no history exists yet.
		return (null == history) ? null : history.getChat(position);
	}
	
	public String getHistoryId() {
		return (null == history) ? null : history.getLastChatId();
	}
	
	public void addMessage(ChatMessage message) {
		if (null == history) {
			history = new ChatList(petId);
		}
		
		history.addChat(message);
		notifyDataSetChanged();
	}
	
	public void setHistory(ChatList list, boolean force) {
		// With force set, or with no history yet, the given list replaces the current one;
		// otherwise its chats are merged into the existing list.
		if (force || null == history) {
			history = list;
		} else {
			history.mergeChats(list);
		}
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (null == history) ? 0 : history.size();
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The view type follows the same isPet split as the layout choice in getView, so a
		// recycled convertView always has the layout its type implies.
		ChatMessage message = history.getChat(position);
		return message.isPet() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ChatViewHolder holder;
		
		ChatMessage message = history.getChat(position);
		
		if (null == convertView) {
			view = inflater.inflate(message.isPet() ? R.layout.item_cw_chat_right : R.layout.item_cw_chat_left, null);
			holder = new ChatViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ChatViewHolder)view.getTag();
		}

		// Pet messages show the first pet's icon URL, and all other messages show the second's.
		message.setTag(message.isPet() ? history.getPet1IconUrl() : history.getPet2IconUrl());
	
		holder.bind(message);
	
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
    public boolean isEnabled(int position) {
	    ChatMessage message = history.getChat(position);
	    // Only non-pet messages with a non-empty link URL are clickable rows.
	    return (!message.isPet() && null != message.getLinkUrl() && message.getLinkUrl().length() > 0);
    }
}

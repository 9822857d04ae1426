/*
 * Backs a paged list of messages held in a CommentList, one row per message. setMessageList
 * replaces the list or merges the next page into it, and getLastId, isComplete and hasUnread
 * report the paging and unread state. Each row shows the sender's name, text, relative time, an
 * unread badge and an icon. Tapping the icon reports the message's pet ID to the
 * OnMessageClickListener.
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
import com.torvovex.candyworld.model.CommentList;
import com.torvovex.candyworld.model.Message;
import com.torvovex.www.R;

/**
 * 消息列表适配器
 */
public class MessageAdapter extends BaseAdapter {

    //属性
    private LayoutInflater inflater;
    private CommentList itemList;
    /**
     * Each holder gets this listener when its row is first inflated, so it should be set before
     * the list first draws; holders made earlier keep the listener they were given.
     */
    private OnMessageClickListener listener;

    //构造器
    public MessageAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    /**
     * 获取消息
     * @param position 位置
     * @return 消息
     */
    public Message getMessageAt(int position){
        return itemList == null ? null : itemList.getItem(position);
    }

    /**
     * 设置点击监听器
     * @param listener 监听器
     */
    public void setClickListener(OnMessageClickListener listener){
        this.listener = listener;
    }

    /**
     * 设置消息列表
     * @param messageList 消息列表
     * @param toReplace true则替换列表
     */
    public void setMessageList(CommentList messageList, boolean toReplace){
        // The first page becomes the list itself; later pages are merged into it unless
        // replacement is asked for.
        if(!toReplace && this.itemList != null){
            this.itemList.mergeItems(messageList);
        }else{
            this.itemList = messageList;
        }
        notifyDataSetChanged();
    }

    /**
     * 是否还有未读消息
     */
    public boolean hasUnread(){
        if(itemList != null){
            // With no list loaded, there are no unread messages.
            return itemList.hasUnread();
        }
        return false;
    }

    /**
     * 获取身份ID
     */
    public String getLastId(){
        return itemList == null ? null : itemList.getLastId();
    }

    /**
     * 是否消息已经分页结束
     */
    public boolean isComplete(){
        return itemList != null && itemList.isEnd();
    }

    //========================================================================================
    //  BaseAdapter
    //========================================================================================

    /**
     * 获取数量
     */
    @Override
    public int getCount() {
        return itemList == null ? 0 : itemList.size();
    }

    /**
     * 获取条目
     */
    @Override
    public Object getItem(int position) {
        return getMessageAt(position);
    }

    /**
     * 获取ID
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取视图
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Message message = itemList.getItem(position);
        MessageViewHolder holder;
        if(view == null){
            view = inflater.inflate(R.layout.item_cw_message, null);
            holder = new MessageViewHolder(view);
            // The listener is copied once, when the row is created, and not on rebinding.
            holder.listener = listener;
            view.setTag(holder);
        }else{
            holder = (MessageViewHolder) view.getTag();
        }
        holder.bindMessage(message);
        return view;
    }

    //消息点击监听器
    public interface OnMessageClickListener{
        void onMessageClick(String petId);
    }

    //========================================================================================
    //  消息视图
    //========================================================================================

    //消息缓存
    private static class MessageViewHolder implements View.OnClickListener {
        //属性
        private TextView titleView;
        private TextView contentView;
        private TextView timeView;
        private CornerImageView imageView;
        private View badgeView;
        private OnMessageClickListener listener;
        //构造器
        public MessageViewHolder(View itemView){
            titleView = (TextView) itemView.findViewById(R.id.item_cw_message_title);
            contentView = (TextView) itemView.findViewById(R.id.item_cw_message_content);
            timeView = (TextView) itemView.findViewById(R.id.item_cw_message_time);
            imageView = (CornerImageView) itemView.findViewById(R.id.item_cw_message_image);
            badgeView = itemView.findViewById(R.id.item_cw_message_badge);
            imageView.setOnClickListener(this);
        }
        //绑定数据
        public void bindMessage(Message message){
            titleView.setText(message.getNickname());
            contentView.setText(message.getContent());
            timeView.setText(message.getTimeAgo());
            // The badge shows only for unread messages; both states are set because the row may be
            // recycled.
            badgeView.setVisibility(message.isRead() ? View.GONE : View.VISIBLE);
            // The pet ID rides on the image view's tag so that onClick can read it; each bind
            // overwrites it, so a recycled row reports its current message's pet.
            imageView.setTag(message.getPetId());
            ImageLoader.getInstance().displayImage(message.getIconUrl(), imageView, TorvoVexApplication.displayOptions);
        }
        //点击事件
        @Override
        public void onClick(View v) {
            if(listener != null){
                // The tag is read at click time and holds the pet of the message the row last
                // bound.
                listener.onMessageClick((String) v.getTag());
            }
        }
    }
}

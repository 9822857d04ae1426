/*
 * Backs a paged list of feed entries, one row per entry and no header. setInfoList replaces the
 * PetFeed or merges the next page into it, while getLastInfoId and isComplete report the paging
 * state to the code that fetches more. filter drops one pet's entries from the same feed in place.
 * Rows are inflated from item_cw_info and bound through an InfoViewHolder kept in each view's tag.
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
import com.torvovex.candyworld.model.Feed;
import com.torvovex.candyworld.model.PetFeed;
import com.torvovex.www.R;

/**
 * 妙世界动态列表适配器
 */
public class InfoListAdapter extends BaseAdapter {

    //属性
    private LayoutInflater inflater;
    /**
     * Null until the first setInfoList, so the count is 0 and the accessors return null or false.
     */
    private PetFeed infoList;

    /**
     * 构造器
     * @param context 容器
     */
    public InfoListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * 获取动态
     * @param position 位置
     * @return 动态
     */
    public Feed getItemAt(int position){
        // Returns null, rather than failing, before any feed is set.
        return infoList == null ? null : infoList.getInfo(position);
    }

    /**
     * 获取最后一个动态的ID
     */
    public String getLastInfoId(){
        return infoList == null ? null : infoList.getLastInfoId();
    }

    /**
     * 设置动态列表
     * @param infoList 动态列表
     * @param toReplace true则清空之前的列表
     */
    public void setInfoList(PetFeed infoList, boolean toReplace){
        // Merges only when a feed already exists and replacement was not asked for, so the first
        // page becomes the feed even when toReplace is false.
        if(!toReplace && this.infoList != null){
            this.infoList.mergeInfos(infoList);
        }else{
            this.infoList = infoList;
        }
        notifyDataSetChanged();
    }

    /**
     * 过滤某个宠物的动态
     * @param petId 宠物ID
     */
    public void filter(String petId){
        if(infoList != null){
            // Removes that pet's entries from the shared feed, then refreshes so their rows
            // disappear.
            infoList.removeInfo(petId);
            notifyDataSetChanged();
        }
    }

    /**
     * 是否已经加载结束
     */
    public boolean isComplete(){
        return infoList != null && infoList.isEnd();
    }

    //========================================================================================
    //  BaseAdapter接口实现
    //========================================================================================

    /**
     * 获取数量
     */
    @Override
    public int getCount() {
        return infoList == null ? 0 : infoList.getInfoCount();
    }

    /**
     * 获取条目
     * @param position 位置
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * 获取条目ID
     * @param position 位置
     */
    @Override
    public long getItemId(int position) {
        // Row IDs are plain positions, so they shift when entries are merged or filtered.
        return position;
    }

    /**
     * 获取视图
     * @param position 位置
     * @param view 视图
     * @param parent 容器
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Feed info = infoList.getInfo(position);
        InfoViewHolder holder;
        // A holder is made only for a newly inflated row; a recycled view reuses the holder in its
        // tag.
        if(view == null){
            view = inflater.inflate(R.layout.item_cw_info, null);
            holder = new InfoViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (InfoViewHolder) view.getTag();
        }
        holder.bindInfo(info);
        return view;
    }

    //========================================================================================
    //  条目视图
    //========================================================================================

    /**
     * 条目视图缓存
     */
    private static class InfoViewHolder {
        //属性
        private TextView contentView;
        private TextView dayView;
        private TextView monthView;
        private TextView addressView;
        private TextView likeView;
        private TextView commentView;
        private CornerImageView imageView;
        //构造器
        public InfoViewHolder(View itemView) {
            contentView = (TextView) itemView.findViewById(R.id.item_cw_info_content);
            dayView = (TextView) itemView.findViewById(R.id.item_cw_info_date_day);
            monthView = (TextView) itemView.findViewById(R.id.item_cw_info_date_month);
            addressView = (TextView) itemView.findViewById(R.id.item_cw_info_address);
            likeView = (TextView) itemView.findViewById(R.id.item_cw_info_like);
            commentView = (TextView) itemView.findViewById(R.id.item_cw_info_comment);
            imageView = (CornerImageView) itemView.findViewById(R.id.item_cw_info_image);
        }
        //绑定动态
        public void bindInfo(Feed info){
            contentView.setText(info.getContent());
            addressView.setText(info.getAddress());
            likeView.setText(info.getLikeCount());
            commentView.setText(info.getCommentCount());
            dayView.setText(info.getDay());
            monthView.setText(info.getMonth());
            String url = info.getImageUrl();
            // Both branches set visibility because holders are reused, so a row with no image must
            // hide an image view that an earlier entry showed.
            if(url != null && url.length() > 0){
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(url, imageView, TorvoVexApplication.displayOptions);
            }else{
                imageView.setVisibility(View.GONE);
            }
        }
    }
}

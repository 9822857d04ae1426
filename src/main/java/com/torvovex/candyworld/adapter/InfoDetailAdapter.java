/*
 * Shows one pet's feed as a detail list: a header row at position 0 is bound to the whole PetFeed,
 * and the rows below it are the entries, comments and dividers that PetFeed.flatten returns. Each
 * change first mutates the shared PetFeed and then refreshes the list, so items must be rebuilt
 * whenever the feed gains or loses rows. The inflater, the listener and the holder classes are
 * inherited from InfoAdapter.
 */
package com.torvovex.candyworld.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.candyworld.model.Comment;
import com.torvovex.candyworld.model.Feed;
import com.torvovex.candyworld.model.Pet;
import com.torvovex.candyworld.model.PetFeed;
import com.torvovex.www.R;

import java.util.ArrayList;

public class InfoDetailAdapter extends InfoAdapter {

    //属性
    private PetFeed infoList;
    /**
     * Flattened rows below the header; list position p shows items[p - 1].
     */
    private ArrayList<Object> items;

    /**
     * 构造器
     * @param context 环境
     */
    public InfoDetailAdapter(Context context) {
        super(context);
    }

    //========================================================================================
    //  公开方法
    //========================================================================================

    /**
     * 添加评论
     * @param comment 评论
     */
    @Override
    public void addComment(Comment comment){
        // Adds the comment to the entry whose ID it carries, then flattens again because the
        // comment adds a row; without that step the count would be stale.
        if(infoList != null){
            infoList.findInfo(comment.getInfoId()).getComments().add(comment);
            items = infoList.flatten();
            notifyDataSetChanged();
        }
    }

    /**
     * 设置动态列表
     * @param infoList 动态列表
     */
    public void setInfoList(PetFeed infoList){
        this.infoList = infoList;
        // Rebuilds the rows from the new feed; invalidation tells the list that the old data is
        // gone entirely.
        items = this.infoList.flatten();
        notifyDataSetInvalidated();
    }

    /**
     * 设置点赞
     * @param infoId 动态ID
     * @param like 是否点赞
     */
    public void setLiked(String infoId, boolean like){
        if(infoList != null){
            Feed info = infoList.findInfo(infoId);
            if(info != null){
                ArrayList<Pet> likes = info.getLikePets();
                if(like){
                    // A like is the current pet being in the entry's like list; the contains
                    // checks stop a double add or a remove when it is absent, and they skip the
                    // refresh when nothing changed.
                    if(likes.contains(TorvoVexApplication.candyWorld)){
                        return;
                    }
                    likes.add(TorvoVexApplication.candyWorld);
                }else{
                    if(!likes.contains(TorvoVexApplication.candyWorld)){
                        return;
                    }
                    likes.remove(TorvoVexApplication.candyWorld);
                }
                notifyDataSetChanged();
            }
        }
    }

    //========================================================================================
    //  重写方法
    //========================================================================================

    /**
     * 获取数量，包括头
     */
    @Override
    public int getCount() {
        // One extra row for the header, so 3 flattened rows give a count of 4; before a feed is
        // set there are no rows, not even the header.
        return items == null ? 0 : 1 + items.size();
    }

    /**
     * 获取类型数量
     */
    @Override
    public int getViewTypeCount() {
        // Must cover the values 0 to 3 from getItemViewType, because a convertView is recycled
        // only into rows of the same type, which lets getView cast its tag.
        return 4;
    }

    /**
     * 获取类型：0头部，1动态，2评论，3分隔符
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            return 0;
        }else{
            Object obj = items.get(position - 1);
            if(obj instanceof Feed){
                return 1;
            }else if(obj instanceof Comment){
                return 2;
            }else{
                // Anything that is neither a Feed nor a Comment is drawn as a divider.
                return 3;
            }
        }
    }

    /**
     * 获取视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(position == 0){ //头部
            HeaderHolder holder;
            if(view == null){
                view = inflater.inflate(R.layout.header_cw_info_user, null);
                holder = new HeaderHolder(view);
                holder.listener = this.listener;
                view.setTag(holder);
            }else{
                holder = (HeaderHolder) view.getTag();
            }
            // The header binds to the whole feed rather than to a single row.
            holder.bindAuthor(infoList);
        }else{
            Object obj = items.get(position - 1);
            if(obj instanceof Feed){ //动态
                Feed info = (Feed) obj;
                ContentHolder holder;
                if(view == null){
                    view = inflater.inflate(R.layout.item_cw_info_content, null);
                    holder = new ContentHolder(view);
                    holder.listener = this.listener;
                    view.setTag(holder);
                }else{
                    holder = (ContentHolder) view.getTag();
                }
                holder.bind(info);
            }else if(obj instanceof Comment){ //评论
                Comment comment = (Comment) obj;
                CommentHolder holder;
                if(view == null){
                    view = inflater.inflate(R.layout.item_cw_info_comment, null);
                    holder = new CommentHolder(view);
                    holder.listener = this.listener;
                    view.setTag(holder);
                }else{
                    holder = (CommentHolder) view.getTag();
                }
                holder.bind(comment);
            }else{ //分隔符
                // Dividers carry no data, so a recycled divider view is returned unchanged and has
                // no holder.
                if(view == null){
                    view = inflater.inflate(R.layout.item_cw_info_divider, null);
                }
            }
        }
        return view;
    }

}

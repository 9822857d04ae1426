/*
 * Backs a paged list of finished task results from a FinishTaskPage, one row per result and no
 * header. setResultList replaces the page or appends the next one, and getLastResultId and
 * isFinished tell the caller where to continue loading. Each row shows the pet's nickname, the
 * like count and a thumbnail, plus a video marker when the result is a video.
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
import com.torvovex.candyworld.model.FinishTaskInfo;
import com.torvovex.candyworld.model.FinishTaskPage;
import com.torvovex.www.R;

/**
 * 作业结果列表适配器
 */
public class TaskResultAdapter extends BaseAdapter {

    //属性
    private LayoutInflater inflater;
    /**
     * Null until the first setResultList, so the count is 0 and getResultAt returns null.
     */
    private FinishTaskPage resultList;

    /**
     * 构造器
     * @param context 容器
     */
    public TaskResultAdapter(Context context){
        inflater = LayoutInflater.from(context);
    }

    /**
     * 获取作业结果
     * @param position 位置
     * @return 作业结果
     */
    public FinishTaskInfo getResultAt(int position){
        return resultList == null ? null : resultList.getFinishTask(position);
    }

    /**
     * 获取分页标示
     * @return 分页标示
     */
    public String getLastResultId(){
        return resultList == null ? null : resultList.getLastFinishTaskId();
    }

    /**
     * 设置作业结果列表
     * @param resultList 作业结果分页列表
     * @param toReplace true则替换列表
     */
    public void setResultList(FinishTaskPage resultList, boolean toReplace){
        // The first page becomes the list even when toReplace is false; later pages are appended
        // to it.
        if(!toReplace && this.resultList != null){
            this.resultList.appendPage(resultList);
        }else{
            this.resultList = resultList;
        }
        notifyDataSetChanged();
    }

    /**
     * 是否列表加载到最末
     */
    public boolean isFinished(){
        return resultList != null && resultList.isReachedEnd();
    }

    //========================================================================================
    //  BaseAdapter接口实现
    //========================================================================================

    /**
     * 获取数量
     */
    @Override
    public int getCount() {
        return resultList == null ? 0 : resultList.getFinishTaskCount();
    }

    /**
     * 获取条目
     * @param position 位置
     */
    @Override
    public Object getItem(int position) {
        return getResultAt(position);
    }

    /**
     * 获取条目ID
     * @param position 位置
     */
    @Override
    public long getItemId(int position) {
        // IDs are list positions, not result identifiers.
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
        FinishTaskInfo task = resultList.getFinishTask(position);
        TaskResultViewHolder holder;
        // A holder is made only for a newly inflated row; recycled views bring theirs in the tag.
        if(view == null){
            view = inflater.inflate(R.layout.item_cw_task_result, null);
            holder = new TaskResultViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (TaskResultViewHolder) view.getTag();
        }
        holder.bindResult(task);
        return view;
    }

    //========================================================================================
    //  内部类
    //========================================================================================

    //作业结果缓存
    private static class TaskResultViewHolder {
        //属性
        private TextView titleView;
        private TextView likeView;
        private CornerImageView imageView;
        private View videoView;
        //构造器
        public TaskResultViewHolder(View itemView){
            titleView = (TextView) itemView.findViewById(R.id.item_cw_task_result_title);
            likeView = (TextView) itemView.findViewById(R.id.item_cw_task_result_like);
            imageView = (CornerImageView) itemView.findViewById(R.id.item_cw_task_result_image);
            videoView = itemView.findViewById(R.id.item_cw_task_result_video);
        }
        //绑定数据
        public void bindResult(FinishTaskInfo result){
            titleView.setText(result.getPetNickname());
            likeView.setText(result.getLikeCount());
            // Set on every bind because rows are recycled; the marker shows only for video
            // results.
            videoView.setVisibility(result.isVideo() ? View.VISIBLE : View.GONE);
            // The thumbnail is loaded on every bind, so a recycled row replaces the previous
            // result's image.
            ImageLoader.getInstance().displayImage(result.getThumbnailUrl(), imageView, TorvoVexApplication.displayOptions);
        }
    }
}

/*
 * Shows the task list with a countdown header at position 0 and one row per task below it, so task
 * index equals position - 1. The header holder runs a Timer once per second that asks the TaskPage
 * for the remaining time and posts the clock text and GoButton progress to the UI through a
 * Handler; when the time runs out it shows "Go". The adapter keeps the header holder so that
 * cancelCountdown can stop the timer when the page is destroyed. Pages arrive through setTaskList,
 * which replaces or appends, and getLastTaskId and isFinished drive further loading.
 */
package com.torvovex.candyworld.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvovex.torvovex.TorvoVexApplication;
import com.torvovex.torvovex.widget.CornerImageView;
import com.torvovex.candyworld.model.TaskInfo;
import com.torvovex.candyworld.model.TaskPage;
import com.torvovex.candyworld.widget.GoButton;
import com.torvovex.www.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 作业列表适配器
 */
public class TaskAdapter extends BaseAdapter {

    //属性
    private LayoutInflater inflater;
    private TaskPage taskList;
    private OnCreateClickListener listener; //点击监听器
    /**
     * Set when the header row is first inflated; cancelCountdown reads its timer.
     */
    private TaskCreateHeaderHolder header; //倒计时头部
    /**
     * Static, so it is loaded from assets once through the application context and shared by every
     * instance.
     */
    private static Typeface typeface; //字体

    //构造器
    public TaskAdapter(Context context){
        inflater = LayoutInflater.from(context);
        if(typeface == null){
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    "fonts/Digital-7Mono.TTF");
        }
    }

    /**
     * 获取作业
     * @param position 位置
     * @return 作业
     */
    public TaskInfo getTaskAt(int position){
        // Positions are offset by the header row, so list position 1 maps to task 0.
        return taskList == null ? null : taskList.getTask(position - 1);
    }

    /**
     * 分页ID
     */
    public String getLastTaskId(){
        return taskList == null ? null : taskList.getLastTaskId();
    }

    /**
     * 设置创建按钮监听器
     * @param listener 监听器
     */
    public void setCreateListener(OnCreateClickListener listener){
        this.listener = listener;
    }

    /**
     * 设置作业列表
     * @param taskPage 作业分页列表
     * @param toReplace true则替换列表
     */
    public void setTaskList(TaskPage taskPage, boolean toReplace){
        // The first page becomes the list even when toReplace is false; later pages are appended.
        if(!toReplace && taskList != null){
            taskList.appendPage(taskPage);
        }else{
            taskList = taskPage;
        }
        notifyDataSetChanged();
    }

    /**
     * 停止头部倒计时，页面销毁时调用
     */
    public void cancelCountdown(){
        // There is nothing to stop if the header was never drawn or its countdown has already
        // ended.
        Timer timer = header == null ? null : header.timer;
        if(timer != null){
            timer.cancel();
        }
    }

    /**
     * 是否完成列表
     */
    public boolean isFinished(){
        return taskList != null && taskList.isReachedEnd();
    }

    //========================================================================================
    //  BaseAdapter
    //========================================================================================

    /**
     * 获取数量
     */
    @Override
    public int getCount() {
        // One extra row for the header, so 5 tasks give 6 rows; without a task page there are no
        // rows, not even the header.
        return taskList == null ? 0 : (1 + taskList.getTaskCount());
    }

    /**
     * 获取条目
     * @param position 位置
     */
    @Override
    public Object getItem(int position) {
        return getTaskAt(position);
    }

    /**
     * 获取条目ID
     * @param position 位置
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取类型数量
     */
    @Override
    public int getViewTypeCount() {
        // Two types keep a recycled header view from being handed to a task row, and the reverse,
        // which the getTag casts rely on.
        return 2;
    }

    /**
     * 获取视图类型
     * @param position 位置
     */
    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    /**
     * 获取视图
     * @param position 位置
     * @param view 视图
     * @param parent 容器
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if(position == 0){ //头部
            TaskCreateHeaderHolder holder;
            if(view == null){
                view = inflater.inflate(R.layout.header_cw_task_create, null);
                holder = new TaskCreateHeaderHolder(view, typeface);
                // Kept so that cancelCountdown can reach this holder's timer later.
                header = holder;
                holder.listener = listener;
                view.setTag(holder);
            }else{
                holder = (TaskCreateHeaderHolder) view.getTag();
            }
            holder.bindHeader(taskList);
        }else{ //作业
            TaskInfo task = taskList.getTask(position - 1);
            TaskViewHolder holder;
            if(view == null) {
                view = inflater.inflate(R.layout.item_cw_task, null);
                holder = new TaskViewHolder(view);
                view.setTag(holder);
            }else{
                holder = (TaskViewHolder) view.getTag();
            }
            holder.bindTask(task);
        }
        return view;
    }

    /**
     * 是否可以点击
     * @param position 位置
     */
    @Override
    public boolean isEnabled(int position) {
        // The header row is not selectable as a list item; its GoButton still gets its own clicks.
        return position != 0;
    }

    //========================================================================================
    //  作业创建按钮头部
    //========================================================================================

    //作业创建按钮点击监听器
    public interface OnCreateClickListener {
        void onCreateClick();
    }

    //作业创建头部
    private static class TaskCreateHeaderHolder implements View.OnClickListener{
        //属性
        private TextView timeView;
        private GoButton goButton;
        private OnCreateClickListener listener;
        private Typeface typeface;
        /**
         * Created on the thread that builds the holder, which runs getView, so posted runnables
         * touch views there and not on the Timer thread.
         */
        private Handler handler = new Handler();
        private Timer timer;
        //构造器
        public TaskCreateHeaderHolder(View itemView, Typeface typeface){
            this.typeface = typeface;
            timeView = (TextView) itemView.findViewById(R.id.header_cw_task_create_time);
            goButton = (GoButton) itemView.findViewById(R.id.header_cw_task_create_go);
            goButton.setOnClickListener(this);
        }
        //绑定数据
        public void bindHeader(final TaskPage page){
            // Restores the digital font in case an earlier bind switched to the default font for
            // "Go".
            timeView.setTypeface(typeface);
            // Stops any countdown from an earlier bind, so that rebinding does not stack timers on
            // the same views.
            if (timer != null) {
                timer.cancel();
            }
            // In the ready state the progress is full and "Go" shows, and no timer is started.
            if (page.isNextTaskGo()) { //完成状态
                goButton.setProgress(1.0F);
                timeView.setTypeface(Typeface.DEFAULT);
                timeView.setText("Go");
            }else{
                timer = new Timer(); //定时器扫描倒计时
                // Runs at once and then every 1000 ms on the Timer's background thread.
                timer.schedule(new TimerTask() { //定时任务扫描
                    @Override
                    public void run() {
                        final long remainTime = page.tickRemainTime();  //扫描
                        // Cancelling from inside the task makes this the last run; the update
                        // below is still posted so that "Go" appears.
                        if (remainTime <= 0) { //倒计时结束
                            timer.cancel(); //停止扫描
                            timer = null;
                        }
                        handler.post(new Runnable() { //显示更新
                            @Override
                            public void run() {
                                if (remainTime <= 0) { //已经完成
                                    timeView.setTypeface(Typeface.DEFAULT);
                                    timeView.setText("Go");
                                } else { //继续更新
                                    // Treats the value as seconds and splits it into hours,
                                    // minutes and seconds; 3725 gives 3725/3600 = 1, (3725 %
                                    // 3600)/60 = 2 and 3725 % 60 = 5, shown as "01:02:05".
                                    String time = String.format("%02d:%02d:%02d",
                                            remainTime / 3600, (remainTime % 3600) / 60, remainTime % 60);
                                    timeView.setText(time);
                                }
                                // Progress is read from the page on every tick, including the last
                                // one.
                                goButton.setProgress(page.getProgress());
                            }
                        });
                    }
                }, 0, 1000);
            }
        }
        //点击监听
        @Override
        public void onClick(View v) {
            if(listener != null){
                listener.onCreateClick();
            }
        }
    }

    //========================================================================================
    //  作业条目
    //========================================================================================

    //作业缓存
    private static class TaskViewHolder {
        //属性
        private TextView nameView;
        private TextView dateView;
        private TextView contentView;
        private CornerImageView imageView;
        private View newBadge;
        //构造器
        public TaskViewHolder(View convertView){
            nameView = (TextView) convertView.findViewById(R.id.item_cw_task_name);
            dateView = (TextView) convertView.findViewById(R.id.item_cw_task_date);
            contentView = (TextView) convertView.findViewById(R.id.item_cw_task_content);
            imageView = (CornerImageView) convertView.findViewById(R.id.item_cw_task_image);
            newBadge = convertView.findViewById(R.id.item_cw_task_new);
        }
        //绑定数据
        public void bindTask(TaskInfo task){
            // The name and icon come from the current pet, not the task; only the time,
            // description and new badge depend on the task.
            nameView.setText(TorvoVexApplication.candyWorld.getNickname());
            dateView.setText(task.getTimeAgo());
            contentView.setText(task.getTaskDescription());
            newBadge.setVisibility(task.hasUnread() ? View.VISIBLE : View.GONE);
            ImageLoader.getInstance().displayImage(TorvoVexApplication.candyWorld.getIconUrl(), imageView,
                    TorvoVexApplication.displayOptions);
        }
    }
}

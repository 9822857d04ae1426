/*
 * Accumulates a task list across pages in the same way as FinishTaskPage and also carries the
 * countdown for the current task. appendPage copies only the list, so nextTaskGo and both time
 * fields keep the values of the first deserialized page.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TaskPage {

    @SerializedName("tasklist")
    private ArrayList<TaskInfo> taskList;

    @SerializedName("nexttaskgo")
    private boolean nextTaskGo;

    @SerializedName("currenttasktimelong")
    private long currentTaskTimeLong;

    @SerializedName("remaintimelong")
    private long remainTimeLong;


    private boolean reachedEnd;


    public int getTaskCount() {
        if (taskList == null)
            return 0;

        return taskList.size();
    }

    public TaskInfo getTask(int position) {
        if (taskList == null)
            return null;
        else
            return taskList.get(position);
    }

    public void appendPage(TaskPage page) {
        if (page != null && page.getTaskCount() != 0) {
            if (taskList == null)
                taskList = new ArrayList<>();
            taskList.addAll(page.taskList);
        } else
            reachedEnd = true;
    }

    public String getLastTaskId() {
        String taskId = null;
        if (taskList != null && taskList.size() != 0) {
            taskId = taskList.get(taskList.size() - 1).getTaskId();
        }

        return taskId;
    }

    public boolean isReachedEnd() {
        return reachedEnd;
    }

    public boolean isNextTaskGo() {
        return nextTaskGo;
    }

    /**
     * Fraction of the current task already elapsed: 100 total with 25 remaining gives 0.75, and a
     * zero total reads as complete.
     */
    public float getProgress() {
        if (currentTaskTimeLong == 0) {
            return 1.0f;
        }

        return (currentTaskTimeLong - remainTimeLong) * 1.0f / currentTaskTimeLong;
    }

    /**
     * Decrements by one per call and stops at 0, so getProgress climbs toward 1.
     */
    public long tickRemainTime() {
        if (remainTimeLong > 0)
            remainTimeLong--;

        return remainTimeLong;
    }
}

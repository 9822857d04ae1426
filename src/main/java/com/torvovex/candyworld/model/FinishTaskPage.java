/*
 * Accumulates pages of task results into one list for paging. Each fetched page is appended, and a
 * null or empty page marks the end. The last item's id is what the next getTaskResultList call
 * sends.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FinishTaskPage {

    @SerializedName("finishtasklist")
    private ArrayList<FinishTaskInfo> finishTaskList = null;

    /**
     * Set to true once an appended page is null or empty; nothing resets it.
     */
    private boolean reachedEnd;


    public int getFinishTaskCount() {
        if (finishTaskList == null)
            return 0;

        return finishTaskList.size();
    }

    /**
     * position must be below getFinishTaskCount(), or ArrayList.get throws.
     */
    public FinishTaskInfo getFinishTask(int position) {
        if (finishTaskList == null)
            return null;
        else
            return finishTaskList.get(position);
    }

    public void appendPage(FinishTaskPage page) {
        if (page == null || page.getFinishTaskCount() == 0)
            reachedEnd = true;
        else {
            if (finishTaskList == null)
                finishTaskList = new ArrayList<>();
            finishTaskList.addAll(page.finishTaskList);
        }
    }

    public String getLastFinishTaskId() {
        // Null when nothing has been loaded yet.
        return finishTaskList == null || finishTaskList.isEmpty() ? null : finishTaskList.get(finishTaskList.size() - 1).getFinishTaskId();
    }

    public boolean isReachedEnd() {
        return reachedEnd;
    }
}

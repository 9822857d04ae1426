/*
 * Holds one task from the server and formats its creation time as a relative label for display.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TaskInfo {

    /**
     * These formatters are shared statics, and SimpleDateFormat is not thread-safe, so getTimeAgo
     * locks each one before use.
     */
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    @SerializedName("taskid")
    private String taskId;

    @SerializedName("taskdescription")
    private String taskDescription;

    @SerializedName("createtime")
    private String createTime;

    @SerializedName("hasunread")
    private boolean hasUnread;


    /**
     * Parses createTime as yyyy-MM-dd HH:mm:ss in GMT+08:00 and picks a label by elapsed seconds:
     * under 10, then seconds, minutes, hours, and days up to 4 days. For example, 90 s gives 1分钟前
     * and 259200 s gives 3天前. Older times fall back to yyyy.MM.dd in the device's default zone,
     * and a null or unparsable createTime is returned unchanged.
     */
    public String getTimeAgo() {
        try {
            synchronized (dateTimeFormat) {
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                Date dt = dateTimeFormat.parse(this.createTime);

                long minute = 60;
                long hour = minute * 60;
                long day = hour * 24;

                long now = (new Date()).getTime();
                long interval = (now - dt.getTime()) / 1000;

                // A creation time in the future gives a negative interval, which also lands here.
                if (interval < 10)
                    return "刚刚";
                if (interval < minute) {
                    return interval + "秒前";
                }
                if (interval < hour) {
                    return interval / minute + "分钟前";
                }
                if (interval < day) {
                    return interval / hour + "小时前";
                }
                if (interval < day * 4) {
                    return interval / day + "天前";
                }

                synchronized (dateFormat) {
                    return dateFormat.format(dt);
                }
            }
        } catch (Exception e) {
            return this.createTime;
        }
    }

    public boolean hasUnread() {
        return hasUnread;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskDescription() {
        return taskDescription;
    }
}

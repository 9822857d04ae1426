/*
 * A Gson model for two JSON shapes, one keyed by comment id and one keyed by pet id. Alternate
 * keys map title or petnickname, iconurl or peticonurl, content or lastchatcontent, and createtime
 * or lastchattime onto the same fields. getId prefers commentId and falls back to petId.
 * getTimeAgo turns createTime into a relative label or a day date.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Message {
    /**
     * Both formatters are static and shared by every instance; SimpleDateFormat is not
     * thread-safe, so each use locks the formatter itself.
     */
    private final static DateFormat dayFormat = new SimpleDateFormat("yyyy.MM.dd");
    private final static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @SerializedName("type")
    private int type;

    @SerializedName("commentid")
    private String commentId;

    @SerializedName("infoid")
    private String infoId;

    @SerializedName("petid")
    private String petId;

    @SerializedName(alternate = {"peticonurl"}, value = "iconurl")
    private String iconUrl;

    @SerializedName(alternate = {"petnickname"}, value = "title")
    private String nickname;

    @SerializedName(alternate = {"lastchatcontent"}, value = "content")
    private String content;

    @SerializedName(alternate = {"lastchattime"}, value = "createtime")
    private String createTime;

    @SerializedName("isread")
    private boolean read;

    public int getType() {
        return type;
    }

    public void setRead(boolean read){
        this.read = read;
    }

    public String getId(){
        // A null commentId selects petId, which makes the id usable for both entry shapes.
        return commentId == null ? petId : commentId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getInfoId() {
        return infoId;
    }

    public String getPetId() {
        return petId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getContent() {
        return content;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * The time is parsed as UTC+8 and whole elapsed seconds are computed. Under 10 s gives "刚刚";
     * under 60 s gives seconds, under an hour minutes, and under a day hours. Under 96 hours gives
     * days, and anything older gives yyyy.MM.dd. Integer division truncates: 4000 s gives 1 hour,
     * and 200000 s gives 2 days.
     */
    public String getTimeAgo() {
        try {
            synchronized (dateTimeFormat) { //DateFormat is not thread safe
                // The zone is set on each call inside the lock, so createTime is always read as
                // UTC+8 wall-clock time whatever the device's zone.
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                Date time = dateTimeFormat.parse(createTime);
                // A createTime in the future gives negative seconds and falls into the first
                // branch.
                long seconds = (new Date().getTime() - time.getTime()) / 1000;
                if (seconds < 10) {
                    return "刚刚";
                } else if (seconds < 60) {
                    return seconds + "秒前";
                } else if (seconds < 3600){
                    return seconds / 60 + "分钟前";
                } else if (seconds < 24 * 3600) {
                    return seconds / 3600 + "小时前";
                } else if (seconds < 96 * 3600) { //小于四天
                    return seconds / (24 * 3600) + "天前";
                } else {
                    synchronized (dayFormat) {
                        return dayFormat.format(time);
                    }
                }
            }
        } catch (Exception ex) {
            //ignore
        }
        // Any parse failure, including a null createTime, makes the raw createTime text the
        // result.
        return createTime;
    }
}

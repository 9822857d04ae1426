/*
 * Models one comment with its replies, like state and creation time as Gson decodes them. setLiked
 * keeps likeCount in step with the liked flag. getReplies creates the list on demand so that
 * callers can add replies. getTimeAgo turns createTime into a relative label using two shared date
 * formats.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Comment {
    @SerializedName("ret")
    private String result;
    @SerializedName("cid")
    private String cid;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("headimgurl")
    private String headImageUrl;
    @SerializedName("likecount")
    private int likeCount;
    @SerializedName("islike")
    private boolean liked;
    @SerializedName("createtime")
    private String createTime;
    @SerializedName("content")
    private String content;
    @SerializedName("cc_list")
    private ArrayList<CommentReply> replies;
    @SerializedName("userid")
    private String userId;
    @SerializedName("articleid")
    private String articleId;

    /**
     * SimpleDateFormat is not thread-safe, so both shared instances are used only inside blocks
     * synchronized on themselves.
     */
    private static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public Comment() {

    }

    public String getCid() {
        return cid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Each call moves the count by one whatever the previous flag was, so it should be called only
     * when liked really changes. Unliking at zero leaves the count at zero.
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
        if (liked) {
            likeCount += 1;
        } else {
            if (likeCount <= 0) {
                return;
            }
            likeCount -= 1;
        }
    }

    public String getUserId() {
        return userId;
    }

    public boolean isOk() {
        return "ok".equals(result);
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public String getContent() {
        return content;
    }

    public String getArticleId() {
        return articleId;
    }

    /**
     * Creates and stores an empty list when none exists, so additions made through the returned
     * list are kept; hasReplies does not create the list.
     */
    public ArrayList<CommentReply> getReplies() {
        if (replies == null) {
            replies = new ArrayList<>();
        }
        return replies;
    }

    /**
     * The seconds since createTime pick the label. Under 10, which includes future times, gives
     * "just now"; under 60 gives seconds; under 3600 gives whole minutes (125 s gives "2分钟前");
     * under 86400 gives whole hours; anything older gives the yyyy/MM/dd date.
     */
    public String getTimeAgo() {
        try {
            long timeAgo ;
            synchronized (dateTimeFormat) {
                Date time = dateTimeFormat.parse(createTime);
                timeAgo = (new Date().getTime() - time.getTime()) / 1000;
                if (timeAgo < 10) {
                    return "刚刚";
                }
                if (timeAgo < 60) {
                    return timeAgo + "秒前";
                }
                if (timeAgo < 3600) {
                    return timeAgo / 60 + "分钟前";
                }
                if (timeAgo < 86400) {
                    return timeAgo / 3600 + "小时前";
                }
                synchronized (dateFormat) {
                    return dateFormat.format(time);
                }
            }
        } catch (Exception ignored) {
            // A null or unparsable createTime is returned unchanged.
            return createTime;
        }
    }

    public boolean hasReplies() {
        return replies != null && replies.size() > 0;
    }
}

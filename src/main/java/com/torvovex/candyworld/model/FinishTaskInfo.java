/*
 * Holds one submitted task result as Gson maps it from the server's JSON, with each annotation
 * giving the lower-case key for its field. Most members only read fields, but callers can also set
 * the id and the like flag locally. The comment list is created on first access, so callers never
 * receive null.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FinishTaskInfo {

    @SerializedName("finishtaskid")
    private String finishTaskId;

    @SerializedName("petid")
    private String petId;

    @SerializedName("peticonurl")
    private String petIconUrl;

    @SerializedName("petnickname")
    private String petNickname;

    @SerializedName("taskpetid")
    private String taskPetId;

    @SerializedName("taskpetnickname")
    private String taskPetNickname;

    @SerializedName("taskpeticonurl")
    private String taskPetIconUrl;

    /**
     * isVideo treats only the value 2 as video; any other value, including 0 when the key is
     * absent, counts as not video.
     */
    @SerializedName("contenttype")
    private int contentType;

    @SerializedName("taskdescription")
    private String taskDescription;

    @SerializedName("contenturl")
    private String contentUrl;

    @SerializedName("thumbnailimageurl")
    private String thumbnailUrl;

    @SerializedName("content")
    private String content;

    @SerializedName("likecount")
    private String likeCount;

    @SerializedName("islike")
    private boolean like;

    @SerializedName("commentlist")
    private ArrayList<Comment> commentList;


    public String getFinishTaskId() {
        return finishTaskId;
    }

    public void setFinishTaskId(String id) {
        this.finishTaskId = id;
    }

    /**
     * Changes only the flag; likeCount stays as the server sent it.
     */
    public void setLike(boolean like) {
        this.like = like;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPetNickname() {
        return petNickname;
    }

    public boolean isVideo() {
        return contentType == 2;
    }

    public String getPetId() {
        return petId;
    }

    public String getPetIconUrl() {
        return petIconUrl;
    }

    public String getTaskPetId() {
        return taskPetId;
    }

    public String getTaskPetNickname() {
        return taskPetNickname;
    }

    public String getTaskPetIconUrl() {
        return taskPetIconUrl;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getContent() {
        return content;
    }

    public boolean isLike() {
        return like;
    }

    /**
     * When the JSON had no list, an empty one is created and stored. Later calls then return that
     * same list, and anything added to it is kept.
     */
    public ArrayList<Comment> getCommentList() {
        if (commentList == null)
            commentList = new ArrayList<>();
        return commentList;
    }
}

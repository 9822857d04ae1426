/*
 * A Gson model of one comment or reply on a post. It holds the commenting pet, an optional
 * replied-to pet and the text. Parsed comments get their ids from JSON, while the two constructors
 * build local ones whose commentId stays null. infoId is not mapped from JSON; it is set
 * afterwards with setInfoId, for example by PetFeed.flatten, which copies in the parent post's id.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

public class Comment {
    @SerializedName("commentid")
    private String commentId;

    @SerializedName("commentpetid")
    private String commentPetId;

    @SerializedName("commentpetnickname")
    private String commentPetNickname;

    @SerializedName("replypetid")
    private String replyPetId;

    @SerializedName("replypetnickname")
    private String replyPetNickname;

    /**
     * The text comes from either "commentcontent" or "replycontent", so plain comments and replies
     * fill the same field.
     */
    @SerializedName(alternate = {"replycontent"}, value = "commentcontent")
    private String content;

    /**
     * Not annotated, so it stays null until setInfoId is called.
     */
    private String infoId;

    public Comment() {
    }

    /**
     * Builds a top-level comment, leaving both reply fields and commentId null.
     */
    public Comment(String petId, String petName, String content) {
        this.commentPetId = petId;
        this.commentPetNickname = petName;
        this.content = content;
    }

    /**
     * Builds a reply; all five arguments are stored, though the assignments run in a different
     * order from the parameters.
     */
    public Comment(String commentPetId, String commentPetNickname, String replyPetId, String replyPetNickname, String content) {
        this.commentPetId = commentPetId;
        this.commentPetNickname = commentPetNickname;
        this.content = content;
        this.replyPetId = replyPetId;
        this.replyPetNickname = replyPetNickname;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setInfoId(String id){
        this.infoId = id;
    }

    public String getCommentPetNickname() {
        return commentPetNickname;
    }

    public String getCommentPetId() {
        return commentPetId;
    }

    public String getReplyPetNickname() {
        return replyPetNickname;
    }

    public String getReplyPetId() {
        return replyPetId;
    }

    public String getContent() {
        return content;
    }

    public String getInfoId() {
        return infoId;
    }
}

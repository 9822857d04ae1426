/*
 * Accumulates pages of comments, reading either commentlist or cc_list from JSON, and lets callers
 * add a new comment at the top or remove one. Appending an empty or null page sets reachedEnd.
 * getLastCid gives the cid of the last comment loaded.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CommentList {

    @SerializedName(value = "commentlist", alternate = "cc_list")
    private ArrayList<Comment> comments;
    private boolean reachedEnd;

    public CommentList() {
    }

    public int getCount() {
        return comments == null ? 0 : comments.size();
    }

    public Comment getComment(int position) {
        return comments == null ? null : comments.get(position);
    }

    public void append(CommentList list) {
        if (list == null || list.getCount() == 0) {
            reachedEnd = true;
        } else {
            if (comments == null) {
                comments = new ArrayList<>();
            }
            comments.addAll(list.comments);
        }
    }

    /**
     * Comment does not override equals, so this removes that exact object, not another comment
     * with the same cid.
     */
    public boolean removeComment(Comment comment) {
        return comments != null && comments.remove(comment);
    }

    public String getLastCid() {
        return comments == null || comments.isEmpty() ? null : comments.get(comments.size() - 1).getCid();
    }

    public void prependComment(Comment comment) {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        comments.add(0, comment);
    }
}

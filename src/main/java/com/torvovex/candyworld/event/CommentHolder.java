/*
 * A single Comment reference, set at construction and only readable afterwards.
 */
package com.torvovex.candyworld.event;

import com.torvovex.candyworld.model.Comment;

public class CommentHolder {
    private Comment comment;

    public CommentHolder(Comment comment) {
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }
}

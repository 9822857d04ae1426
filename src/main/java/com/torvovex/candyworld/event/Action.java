/*
 * An event value that carries an int type plus either text or a target Comment. The Comment
 * constructor fixes the type at 1 and leaves text null, and the text constructor leaves target
 * null.
 */
package com.torvovex.candyworld.event;

import com.torvovex.candyworld.model.Comment;

public class Action {
    private int type;
    private String text;
    private Comment target;

    public Action(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public Action(Comment target) {
        this.type = 1;
        this.target = target;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public Comment getTarget() {
        return target;
    }
}

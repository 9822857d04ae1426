/*
 * Models a reply under a comment and renders it as styled text in which the author and any
 * addressed nickname are coloured.
 */
package com.torvovex.torvovex.model;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.google.gson.annotations.SerializedName;

public class CommentReply {

    @SerializedName("ret")
    private String result;
    @SerializedName("userid")
    private String userId;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("rnickname")
    private String replyNickname;
    @SerializedName("content")
    private String content;
    /**
     * Two span objects are needed because setting one span instance twice on the same Spannable
     * moves it rather than adding a second range.
     */
    private static ForegroundColorSpan authorSpan = new ForegroundColorSpan(Color.parseColor("#43C1B9"));
    private static ForegroundColorSpan replySpan = new ForegroundColorSpan(Color.parseColor("#43C1B9"));
    @SerializedName("ccid")
    private String ccid;

    public CommentReply() {
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isOk() {
        return "ok".equals(result);
    }

    public String getCcid() {
        return ccid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserId() {
        return userId;
    }

    public String getContent() {
        return content;
    }

    /**
     * With a reply target the text is nick + " 回复 " + rnick + ": " + content. The four characters
     * of " 回复 " place rnick at nick.length()+4, and the end index +5+rnick.length() also colours
     * the colon. Example "Al 回复 Bo: x": the spans cover "Al" (0..2) and "Bo:" (6..9).
     */
    public SpannableString buildText() {
        if (replyNickname != null && replyNickname.length() > 0) {
            SpannableString text = new SpannableString(this.nickname + " 回复 " + replyNickname + ": " + content);
            text.setSpan(authorSpan, 0, this.nickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(replySpan, this.nickname.length() + 4, this.nickname.length() + 5 + replyNickname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return text;
        }
        SpannableString text = new SpannableString(this.nickname + ": " + content);
        // Covers the nickname plus its colon: "Al: x" colours 0..3.
        text.setSpan(authorSpan, 0, this.nickname.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}

/*
 * Holds a user's id, nickname and head image URL. The setters let local edits replace the decoded
 * values, and the has* methods treat null and empty strings alike as absent.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfo implements Serializable {
    @SerializedName("userid")
    private String userId;
    @SerializedName("nickname")
    private String nickname;
    /**
     * Read from the key headimageurl, unlike the headimgurl key used by Comment and
     * UserHeadResponse.
     */
    @SerializedName("headimageurl")
    private String headImageUrl;

    public UserInfo() {
    }

    public String getUserId() {
        return userId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public boolean hasNickname() {
        return nickname != null && nickname.length() > 0;
    }

    public boolean hasHeadImageUrl() {
        return headImageUrl != null && headImageUrl.length() > 0;
    }
}

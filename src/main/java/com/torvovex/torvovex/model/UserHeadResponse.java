/*
 * Adds the headimgurl field to BaseResponse's ret and message, so isOk works here as well.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

public class UserHeadResponse extends BaseResponse {

    @SerializedName("headimgurl")
    private String headImageUrl;

    public String getHeadImageUrl() {
        return headImageUrl;
    }
}

/*
 * Carries a reply's ret and message; isOk is true only when ret is exactly "ok", so null or any
 * other casing counts as failure.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {
    @SerializedName("ret")
    private String result;
    @SerializedName("message")
    private String message;

    public BaseResponse() {
    }

    public boolean isOk() {
        return "ok".equals(result);
    }

    public String getMessage() {
        return message;
    }
}

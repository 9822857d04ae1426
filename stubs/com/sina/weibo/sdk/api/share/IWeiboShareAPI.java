package com.sina.weibo.sdk.api.share;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Weibo SDK's share handle (share service, not rebuilt): this machine has no
 * Weibo app, so isWeiboAppInstalled answers false; each request sent is kept in sent.
 */
public class IWeiboShareAPI {
    public final List<SendMultiMessageToWeiboRequest> sent = new ArrayList<SendMultiMessageToWeiboRequest>();

    public void registerApp() {
    }

    public boolean isWeiboAppInstalled() {
        return false;
    }

    public void sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
        sent.add(request);
    }
}

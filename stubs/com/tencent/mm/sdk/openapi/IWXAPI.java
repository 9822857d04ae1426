package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WeChat SDK's app handle (share service, not rebuilt): this machine has no
 * WeChat app, so isWXAppInstalled answers false; each request sent is kept in sent.
 */
public class IWXAPI {
    public final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

    public void registerApp(String appId) {
    }

    public boolean isWXAppInstalled() {
        return false;
    }

    public void sendReq(SendMessageToWX.Req req) {
        sent.add(req);
    }
}

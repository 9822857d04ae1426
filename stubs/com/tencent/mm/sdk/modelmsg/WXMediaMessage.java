package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

/**
 * Stand-in for the WeChat SDK's message: title, description and one media object; the
 * thumbnail is not kept.
 */
public class WXMediaMessage {
    public String title;
    public String description;
    public IMediaObject mediaObject;

    public void setThumbImage(Bitmap thumb) {
    }

    public interface IMediaObject {
    }
}

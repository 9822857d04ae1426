package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

/**
 * Stand-in for the WeChat SDK's message: title, description, thumbnail and one media object.
 */
public class WXMediaMessage {
    public String title;
    public String description;
    public Bitmap thumbImage;
    public IMediaObject mediaObject;

    public void setThumbImage(Bitmap thumb) {
        thumbImage = thumb;
    }

    public interface IMediaObject {
    }
}

package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's webpage object: a link.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}

package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's image part: a local image file.
 */
public class ImageObject {
    public String imagePath;
}

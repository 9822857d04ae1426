package com.c.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * Stand-in for the obfuscated image size of the image loader: Universal Image Loader's ImageSize.
 */
public class e extends ImageSize {

    public e(int width, int height) {
        super(width, height);
    }
}

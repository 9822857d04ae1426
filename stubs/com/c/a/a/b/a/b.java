package com.c.a.a.b.a;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/**
 * Stand-in for the obfuscated memory cache of the image loader: Universal Image Loader's
 * LruMemoryCache of the given size in bytes.
 */
public class b extends LruMemoryCache {

    public b(int maxSize) {
        super(maxSize);
    }
}

package com.c.a.a.a.a;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;

/**
 * Stand-in for the obfuscated disk cache of the image loader: Universal Image Loader's
 * UnlimitedDiskCache in the given folder.
 */
public class b extends UnlimitedDiskCache {

    public b(File cacheDir) {
        super(cacheDir);
    }
}

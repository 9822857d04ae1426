package com.c.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Stand-in for the obfuscated display options of the image loader: hands on to Universal Image
 * Loader's DisplayImageOptions.
 */
public class c_2 {
    final DisplayImageOptions a;

    private c_2(DisplayImageOptions options) {
        a = options;
    }

    public static class a_2 {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        /** The image shown while loading. */
        public a_2 a(int imageRes) {
            builder.showImageOnLoading(imageRes);
            return this;
        }

        public a_2 a(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        public a_2 b(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}

package com.c.a.b;

import android.content.Context;

import com.c.a.b.a.g;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Stand-in for the obfuscated image loader configuration: hands on to Universal Image Loader's
 * ImageLoaderConfiguration.
 */
public class e_2 {
    final ImageLoaderConfiguration a;

    private e_2(ImageLoaderConfiguration configuration) {
        a = configuration;
    }

    public static class a_2 {
        private final ImageLoaderConfiguration.Builder builder;

        public a_2(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        public void a(int threadPriority) {
            builder.threadPriority(threadPriority);
        }

        public void a() {
            builder.denyCacheImageMultipleSizesInMemory();
        }

        public void a(DiskCache diskCache) {
            builder.diskCache(diskCache);
        }

        public void a(FileNameGenerator fileNameGenerator) {
            builder.diskCacheFileNameGenerator(fileNameGenerator);
        }

        public void d(int diskCacheBytes) {
            builder.diskCacheSize(diskCacheBytes);
        }

        public void a(g order) {
            builder.tasksProcessingOrder(QueueProcessingType.valueOf(order.name()));
        }

        public void a(MemoryCache memoryCache) {
            builder.memoryCache(memoryCache);
        }

        public void b(int memoryCacheBytes) {
            builder.memoryCacheSize(memoryCacheBytes);
        }

        public void c(int memoryCachePercentage) {
            builder.memoryCacheSizePercentage(memoryCachePercentage);
        }

        public void b() {
            builder.writeDebugLogs();
        }

        public e_2 c() {
            return new e_2(builder.build());
        }
    }
}

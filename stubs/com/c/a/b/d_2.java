package com.c.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.c.a.b.a.b;
import com.c.a.b.a.e;
import com.c.a.b.f.a_2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * Stand-in for the obfuscated image loader: hands on to Universal Image Loader's ImageLoader.
 */
public class d_2 extends ImageLoader {
    private static final d_2 instance = new d_2();

    public static d_2 a() {
        return instance;
    }

    public void a(e_2 configuration) {
        init(configuration.a);
    }

    /** Shows the image of the uri in the view. */
    public void a(String uri, ImageView view, c_2 options) {
        displayImage(uri, view, options.a);
    }

    /** Shows the image of the uri in the view and tells the listener how the load goes. */
    public void a(String uri, ImageView view, c_2 options, final a_2 listener) {
        displayImage(uri, view, options.a, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.a(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.a(imageUri, view, new b(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.a(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.b(imageUri, view);
            }
        });
    }

    /** Loads the image of the uri at the given size on this thread; null on failure. */
    public Bitmap a(String uri, e size) {
        return loadImageSync(uri, size);
    }

    /** The disk cache, which gives the cached file of an uri. */
    public DiskCacheFiles b() {
        return getDiskCache()::get;
    }

    public interface DiskCacheFiles {
        File a(String uri);
    }
}

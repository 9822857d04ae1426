package com.c.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.c.a.b.a.b;

/**
 * Stand-in for the obfuscated listener of an image load: started, completed, failed, cancelled.
 */
public interface a_2 {
    void a(String imageUri, View view);

    void a(String imageUri, View view, Bitmap loadedImage);

    void a(String imageUri, View view, b failReason);

    void b(String imageUri, View view);
}

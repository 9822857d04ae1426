/*
 * Holds the app Resources set by init and turns dimension resource ids into whole pixel offsets;
 * init must run before getDimen.
 */
package com.torvovex.torvovex.app;

import android.content.Context;
import android.content.res.Resources;

public class DimenUtil {

    private static Resources resources;

    public static void init(Context context) {
        resources = context.getResources();
    }

    public static int getDimen(int id) {
        return resources.getDimensionPixelOffset(id);
    }

}

package com.yanzhenjie.permission.a;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;

/**
 * Stand-in for the obfuscated permission test of the permission library: a test tries what a
 * permission allows, and throws or answers false where it does not work.
 */
public interface l {

    boolean a() throws Throwable;

    /** Whether what the granted permission allows works, for the permissions that have a test. */
    static boolean a(Context context, String permission) {
        l test = null;
        if (permission.equals(Manifest.permission.READ_CALENDAR)) {
            test = new b(context);
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            test = new j(context);
        }
        try {
            return test == null || test.a();
        } catch (Throwable t) {
            return false;
        }
    }

    class a_2 {
        /** Reads the first row of the cursor, which fails where the data may not be read. */
        public static void a(Cursor cursor) {
            if (cursor.moveToFirst()) {
                cursor.getType(0);
            }
        }
    }
}

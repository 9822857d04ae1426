package com.yanzhenjie.permission.checker;

import android.Manifest;
import android.content.Context;

/**
 * Stand-in for the strict checker of the permission library: runs the test of a granted
 * permission, for the permissions that have one.
 */
public final class StrictChecker {

    /** Whether what the granted permission allows works. */
    public static boolean hasPermission(Context context, String permission) {
        PermissionTest test = null;
        if (permission.equals(Manifest.permission.READ_CALENDAR)) {
            test = new CalendarReadTest(context);
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            test = new LocationTest(context);
        }
        try {
            return test == null || test.test();
        } catch (Throwable t) {
            return false;
        }
    }
}

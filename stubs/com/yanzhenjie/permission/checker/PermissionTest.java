package com.yanzhenjie.permission.checker;

import android.database.Cursor;

/**
 * Stand-in for the permission test of the permission library: a test tries what a permission
 * allows, and throws or answers false where it does not work.
 */
interface PermissionTest {

    boolean test() throws Throwable;

    class CursorTest {
        /** Reads the first row of the cursor, which fails where the data may not be read. */
        public static void read(Cursor cursor) {
            if (cursor.moveToFirst()) {
                cursor.getType(0);
            }
        }
    }
}

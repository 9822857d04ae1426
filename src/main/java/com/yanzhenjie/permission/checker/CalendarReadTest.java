/*
 * Probes calendar read access by querying the calendars provider for the id and name columns and
 * reading the returned cursor; a non-null cursor counts as success and a null one as failure.
 */
package com.yanzhenjie.permission.checker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

/**
 * <p>Check whether the calendar can be queried.</p>
 */

class CalendarReadTest implements PermissionTest {

    private ContentResolver mResolver;

    CalendarReadTest(Context context) {
        this.mResolver = context.getContentResolver();
    }

    @Override
    public boolean test() {
        String[] columns = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME};
        Cursor cursor = mResolver.query(CalendarContract.Calendars.CONTENT_URI, columns, null, null, null);
        if (cursor != null) {
            // The finally block closes the cursor even when read throws; the exception still
            // leaves test().
            try {
                PermissionTest.CursorTest.read(cursor);
            } finally {
                cursor.close();
            }
            return true;
        }
        return false;
    }
}

package com.yanzhenjie.permission.a;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

/**
 * <p>Check whether the calendar can be queried.</p>
 */

class b implements l {

    private ContentResolver a;

    b(Context context) {
        this.a = context.getContentResolver();
    }

    /**
     * Returns true only when the query yields a cursor; a null cursor gives false.
     */
    @Override
    public boolean a() {
        String[] columns = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME};
        Cursor cursor = a.query(CalendarContract.Calendars.CONTENT_URI, columns, null, null, null);
        if (cursor != null) {
            try {
                l.a_2.a(cursor);
            } finally {
                // Closes the cursor even when reading it throws. The exception still reaches the
                // caller.
                cursor.close();
            }
            return true;
        }
        return false;
    }
}

/*
 * Reads nullable long columns from a Cursor, treating zero and read failures as absent, and resets
 * or closes cursors without letting runtime exceptions escape.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.database.Cursor;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;

public final class CursorUtil {

    private CursorUtil() {
        // util class
    }

    public static Long getLong(Cursor cursor, int index) {
        return getValue(cursor, index);
    }

    private static Long getValue(Cursor cursor, int index) {
        try {
            final long val = cursor.getLong(index);
            // A stored 0 is reported as null, so callers cannot tell a real zero from a missing
            // value.
            return val == 0 ? null : val;
        } catch (RuntimeException ignore) {
            // field not available or not a long
        }
        return null;
    }

    public static long getLongOrUnknown(Cursor cursor, int index) {
        final Long val = getValue(cursor, index);
        if (val != null) {
            return val;
        }
        return Constants.UNKNOWN_LONG;
    }

    public static void resetPosition(Cursor cursor) {
        // Position -1 is before the first row, so a following moveToNext lands on row 0.
        cursor.moveToPosition(-1);
    }

    public static void closeQuietly(Cursor cursor) {
        try {
            cursor.close();
        } catch (RuntimeException ignore) {
            // null cursor or already closed
        }
    }

}

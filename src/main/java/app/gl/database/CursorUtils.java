/*
 * Decides whether a cursor has rows from getCount, and treats a failed count as empty.
 */
package app.gl.database;

import android.database.Cursor;

import g.app.gl.home.ErrorLogger;

public final class CursorUtils {

    /**
     * Treats a cursor whose count cannot be read as empty, after logging the error.
     */
    public static final boolean isEmpty(Cursor cursor) {
        try {
            return cursor.getCount() <= 0;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return true;
        }
    }

    /**
     * This is also false when the count could not be read.
     */
    public static final boolean isNotEmpty(Cursor cursor) {
        return !isEmpty(cursor);
    }
}

package mobi.zennotix.android.common.utils.database;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;

import mobi.zennotix.android.common.utils.Log;

/**
 * Provides some functionality that works on the database.
 */
public final class DatabaseUtils
{

    /**
     * Column indices cached under lookupKey plus column name and shared by every cursor. A given
     * lookupKey must therefore always mean the same column layout. clearIndices drops every entry.
     */
    private static final HashMap<String, Integer> sIndices = new HashMap<>();

    private DatabaseUtils()
    {
        // empty
    }

    /**
     * Clears the indices
     */
    public static void clearIndices()
    {
        sIndices.clear();
    }

    /**
     * Closes a cursor and takes into account that it doesn't go NULL
     *
     * @param cursor The cursor to close
     */
    public static void close(final Cursor cursor)
    {
        // Null and already closed cursors are skipped, so calling this more than once is harmless.
        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }
    }

    /**
     * Validates if everything is ok
     *
     * @param cursor The cursor to validate
     * @return True if ok
     */
    private static boolean validateCursor(final Cursor cursor, final String columnName)
    {
        boolean valid = true;

        // Only a cursor positioned on a row passes. Otherwise the getters return their fallback
        // value without reading.
        if (cursor == null || cursor.isClosed() || cursor.isAfterLast() || cursor.isBeforeFirst())
        {
            valid = false;
        }

        return valid;
    }

    /**
     * With a null or empty lookupKey the index is looked up on every call and never cached.
     */
    private static int getIndex(final Cursor cursor, final String columnName, final String lookupKey)
    {
        int index = -1;

        if (TextUtils.isEmpty(lookupKey))
        {
            index = cursor.getColumnIndexOrThrow(columnName);
        }
        else
        {
            // The key is a plain concatenation, e.g. lookupKey "list" and column "name" give
            // "listname".
            final String key = new StringBuilder(lookupKey).append(columnName).toString();

            if (sIndices.containsKey(key))
            {
                index = sIndices.get(key);
            }
            else
            {
                // Throws IllegalArgumentException for an unknown column. The getters catch it and
                // return their fallback, and nothing is cached.
                index = cursor.getColumnIndexOrThrow(columnName);
                sIndices.put(key, index);

            }
        }

        return index;
    }

    /**
     * Gets a boolean from the database
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @return the boolean
     */
    public static boolean getBoolean(final Cursor cursor, final String columnName)
    {
        return getBoolean(cursor, columnName, null);
    }

    /**
     * Gets a boolean from the database
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @param lookupKey  The key which changes across resultsets in order to do lookups in cache
     * @return the boolean
     */
    public static boolean getBoolean(final Cursor cursor, final String columnName, final String lookupKey)
    {
        // Only a stored value of exactly 1 is true. 0, 2, an unknown column or a cursor off its
        // rows all give false.
        boolean retVal = false;
        try
        {
            if (validateCursor(cursor, columnName))
            {
                retVal = cursor.getInt(getIndex(cursor, columnName, lookupKey)) == 1;
            }
        }
        catch (IllegalArgumentException e)
        {
            // ignore
        }

        return retVal;
    }

    /**
     * Gets a string from the cursor
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @return the string
     */
    public static String getString(final Cursor cursor, final String columnName)
    {
        return getString(cursor, columnName, null);
    }

    /**
     * Gets a string from the cursor
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @param lookupKey  The key which changes across resultsets in order to do lookups in cache
     * @return the string
     */
    public static String getString(final Cursor cursor, final String columnName, final String lookupKey)
    {

        // Gives "" rather than null for an invalid cursor, an unknown column or an SQL NULL value.
        String retVal = "";

        try
        {
            if (validateCursor(cursor, columnName))
            {
                retVal = cursor.getString(getIndex(cursor, columnName, lookupKey));

                if (retVal == null)
                {
                    retVal = "";
                }
            }

        }
        catch (IllegalArgumentException e)
        {
            // ignore
        }

        return retVal;

    }

    /**
     * Gets an integer from the database
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @return the int
     */
    public static int getInt(final Cursor cursor, final String columnName)
    {
        return getInt(cursor, columnName, null);
    }


    /**
     * Gets an integer from the database
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @param lookupKey  The key which changes across resultsets in order to do lookups in cache
     * @return the int
     */
    public static int getInt(final Cursor cursor, final String columnName, final String lookupKey)
    {
        // The fallback -1 is the same value a stored -1 would give. getLong, getFloat and
        // getDouble follow the same rule.
        int retVal = -1;

        try
        {
            if (validateCursor(cursor, columnName))
            {
                retVal = cursor.getInt(getIndex(cursor, columnName, lookupKey));
            }

        }
        catch (IllegalArgumentException e)
        {
            // ignore
        }
        return retVal;

    }

    /**
     * Gets a long from the cursor
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @return the long
     */
    public static long getLong(Cursor cursor, final String columnName)
    {
        return getLong(cursor, columnName, null);
    }

    /**
     * Gets a long from the cursor
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @param lookupKey  The key which changes across resultsets in order to do lookups in cache
     * @return the long
     */
    public static long getLong(final Cursor cursor, final String columnName, final String lookupKey)
    {
        long retVal = -1;

        try
        {
            if (validateCursor(cursor, columnName))
            {
                retVal = cursor.getLong(getIndex(cursor, columnName, lookupKey));
            }

        }
        catch (IllegalArgumentException e)
        {
            // ignore
        }

        return retVal;

    }

    /**
     * Gets a float from the cursor
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @return the float
     */
    public static float getFloat(final Cursor cursor, final String columnName)
    {
        return getFloat(cursor, columnName, null);
    }

    /**
     * Gets a float from the cursor
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @param lookupKey  The key which changes across resultsets in order to do lookups in cache
     * @return the float
     */
    public static float getFloat(final Cursor cursor, final String columnName, final String lookupKey)
    {
        float retVal = -1;

        try
        {

            if (validateCursor(cursor, columnName))
            {
                retVal = cursor.getFloat(getIndex(cursor, columnName, lookupKey));
            }

        }
        catch (IllegalArgumentException e)
        {
            // ignore
        }
        return retVal;

    }

    /**
     * Gets a Double from the cursor
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @return the double
     */
    public static double getDouble(final Cursor cursor, final String columnName)
    {
        return getDouble(cursor, columnName, null);
    }

    /**
     * Gets a double from the cursor
     *
     * @param cursor     The cursor to work on
     * @param columnName The columnName
     * @param lookupKey  The key which changes across resultsets in order to do lookups in cache
     * @return the double
     */
    public static double getDouble(final Cursor cursor, final String columnName, final String lookupKey)
    {
        double retVal = -1;

        try
        {
            if (validateCursor(cursor, columnName))
            {
                retVal = cursor.getDouble(getIndex(cursor, columnName, lookupKey));
            }

        }
        catch (IllegalArgumentException e)
        {
            // ignore
        }
        return retVal;

    }

    /**
     * Checks if a column value is null
     *
     * @param cursor     The cursor
     * @param columnName The column name
     * @return True if null
     */
    public static boolean isNull(final Cursor cursor, final String columnName)
    {
        return isNull(cursor, columnName, null);
    }

    /**
     * Checks if a column value is null
     *
     * @param cursor     The cursor
     * @param columnName The column name
     * @param lookupKey  The key which changes across resultsets in order to do lookups in cache
     * @return True if null
     */
    public static boolean isNull(final Cursor cursor, final String columnName, final String lookupKey)
    {

        // False also when the cursor is off its rows or the column is unknown, so false doesn't
        // prove a value is present.
        boolean retVal = false;

        try
        {

            if (validateCursor(cursor, columnName))
            {
                retVal = cursor.isNull(getIndex(cursor, columnName, lookupKey));
            }

        }
        catch (IllegalArgumentException e)
        {
            // ignore
        }

        return retVal;
    }


    /**
     * Logs the column names, then every row as comma-separated strings. The cursor's earlier
     * position is not kept.
     */
    public static void dumpCursor(Cursor myCursor)
    {
        if (myCursor == null)
        {
            Log.i(DatabaseUtils.class.getSimpleName(), "cursor is NULL");
            return;
        }
        try
        {
            if (myCursor.moveToFirst())
            {
                final String[] columns = myCursor.getColumnNames();
                StringBuilder sbHeader = new StringBuilder();
                for (String column : columns)
                {
                    sbHeader.append(column).append(", ");
                }
                Log.i(DatabaseUtils.class.getSimpleName(), sbHeader.toString());
                do
                {
                    final StringBuilder sbLine = new StringBuilder();
                    for (String column : columns)
                    {
                        sbLine.append(myCursor.getString(myCursor.getColumnIndex(column))).append(", ");
                    }
                    Log.i(DatabaseUtils.class.getSimpleName(), sbLine.toString());
                }
                while (myCursor.moveToNext());
            }
            else
            {
                Log.w(DatabaseUtils.class.getSimpleName(), "Empty cursor");
            }
        }
        catch (Exception ex)
        {
            // Any exception while reading rows is logged and swallowed.
            Log.e(DatabaseUtils.class.getSimpleName(), ex.toString());
        }
        finally
        {
            // An open cursor always ends on its first row, whatever its position before the call.
            if (!myCursor.isClosed())
            {                myCursor.moveToFirst();
            }
        }
    }

}

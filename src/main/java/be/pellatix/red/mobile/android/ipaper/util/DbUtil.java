package be.pellatix.red.mobile.android.ipaper.util;

import android.database.sqlite.SQLiteDatabase;

public class DbUtil {

    /**
     * Close transactions and Db work silently.
     * @param database database to close
     */
    public static void close(SQLiteDatabase database) {
        try {
         // endTransaction throws when no transaction is open. That is ignored so the close below
         // still runs.
         database.endTransaction();
        } catch(RuntimeException ignore) {
        }
        database.close();
    }
}

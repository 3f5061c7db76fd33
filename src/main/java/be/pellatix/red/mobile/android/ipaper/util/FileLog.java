package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;

/**
 * File logging; currently disabled.
 */
public class FileLog {

    /**
     * Does nothing: writing logs to file is disabled.
     * @param context unused
     * @param logString unused
     */
    public static void appendLog(Context context, String logString) {
    }
}

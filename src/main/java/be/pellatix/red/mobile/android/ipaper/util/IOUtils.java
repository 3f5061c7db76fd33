package be.pellatix.red.mobile.android.ipaper.util;

import java.io.Closeable;
import java.io.File;

/**
 * Closing and deleting without throwing.
 */
public final class IOUtils {

    private IOUtils() {
        // util class
    }

    /**
     * Closes each one in turn; nulls are skipped and a failing close does not stop the others.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            mobi.zennotix.android.common.utils.IOUtils.close(closeable);
        }
    }

    /**
     * Deletes the file if there is one; null is ignored.
     */
    public static void deleteFileQuietly(File file) {
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Deletes the directory with everything in it. A missing or null directory is ignored.
     */
    public static void deleteDirQuietly(File dir) {
        if (dir == null) {
            return;
        }
        final File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirQuietly(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }
}

package mobi.zennotix.android.common.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * This class contains utils methods for streams.
 */
public final class IOUtils {

    private IOUtils() {
        // utility class
    }

    /**
     * Closes the stream, if any. A failure to close is ignored, as callers close in finally blocks.
     *
     * @param inCloseable the stream to close, may be null
     */
    public static void close(Closeable inCloseable) {
        if (inCloseable != null) {
            try {
                inCloseable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}

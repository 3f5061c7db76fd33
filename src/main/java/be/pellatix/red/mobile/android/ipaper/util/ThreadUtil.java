/*
 * Sleeps for a given time; an interrupt ends the sleep early and the method returns normally.
 */
package be.pellatix.red.mobile.android.ipaper.util;

public final class ThreadUtil {

    public static void sleepSilently(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (final InterruptedException e) {
            // Silence
        }
    }
}

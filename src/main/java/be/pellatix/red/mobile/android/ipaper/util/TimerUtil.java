/*
 * Creates and starts simple wall-clock timers that report the time elapsed since their last start.
 */
package be.pellatix.red.mobile.android.ipaper.util;

public final class TimerUtil {

    public static Timer start() {
        final Timer timer = new Timer();
        start(timer);
        return timer;
    }

    /**
     * Restarting an existing timer resets its start time; a null timer is ignored.
     */
    public static void start(final Timer timer) {
        if (timer != null) {
            timer.startTime = System.currentTimeMillis();
            timer.running = true;
        }
    }

    private TimerUtil() {
    }

    public static class Timer {
        private long startTime = 0L;
        private boolean running = false;

        /**
         * Rounds to the nearest second: 1499 ms gives 1, and 1500 ms gives 2.
         */
        public int getElapsedSeconds() {
            return Math.round(getElapsedMs() / 1_000f);
        }

        public long getElapsedMs() {
            // A timer built without start has never run and throws here.
            if (!running) throw new IllegalStateException("Timer is not running!");
            return (System.currentTimeMillis() - startTime);
        }
    }
}

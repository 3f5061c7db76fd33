package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * Interface to notify about the progress of an asynchronous task
 */
public interface ProgressListener {
    /**
     * This method is notified about the progress of the current async task that's running.
     * 
     * @param amount amount with which the current count is increased.
     * 
     */
    void increaseCurrentCountWith(int amount);

}

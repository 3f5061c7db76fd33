package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * @see DownloadCancelledReceiver
 */
public interface DownloadCancelledHandler {

    /**
     * Handles the broadcast message about the notification that a paper download was cancelled.
     * The info given from the message concerns the paper which download was cancelled.
     *
     * @param paperId The cancelled paper's id.
     */
    void handleDownloadCancelled(long paperId);
}

package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * @see PaperDownloadedReceiver
 */
public interface PaperDownloadedHandler {
    
    /**
     * Handles the paper downloaded message broadcast.
     *
     * @param paperId the downloaded paper's id.
     * @param bookId the downloaded paper's book id.
     */
    public void handlePaperFastDownloaded(long paperId, long bookId);

    /**
     * Handles the paper downloaded message broadcast.
     *
     * @param paperId the downloaded paper's id.
     */
    public void handlePaperFullDownloaded(long paperId);

}

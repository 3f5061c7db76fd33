package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * @see DownloadedHighresPageReceiver
 */
public interface DownloadedHighresPageHandler {
    
    /**
     * Handles the broadcast message about the notification that a high resolution Page was
     * downloaded.
     *
     * @param pageId the downloaded page's id.
     * @param highresPath the path of the high resolution Page to load.
     */
    public void handleHighresPageDownloaded(long pageId, String highresPath);

    /**
     * Called for a message that has no page id; neither a reason nor a page is passed.
     */
    public void handleHighResPageDownloadFailed();

}

package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * The paper id is a boxed Long, so implementations must allow for null.
 */
public interface PreviewDownloadedHandler {

    /**
     * Handles a downloaded preview.
     *
     * @param paperId The paper's id.
     * @param success Whether the download succeeded.
     */
    public void handlePreviewDownloaded(Long paperId, boolean success);
}

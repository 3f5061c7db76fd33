package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * Called on both success and failure; implementations must check state rather than assume the
 * download worked.
 */
public interface DownloadCompleteListener {

    /**
     * Called when element has finish downloading, successfully or
     * unsuccessfully.
     * 
     * @param url
     *            is the url of the finish downloading element.
     * @param state
     *            is the state (Downloaded successfully / unsuccessfully, etc)
     *            of the finished downloading element.
     */
    public void downloadComplete(String url, String state);
}

/*
 * Callback for download progress, reported with total size and request url.
 */
package be.pellatix.red.mobile.android.ipaper.receiver;

public interface DownloadProgressListener {

    public void updateProgressbar(long totalSize, int progress, String requestUrl);

}

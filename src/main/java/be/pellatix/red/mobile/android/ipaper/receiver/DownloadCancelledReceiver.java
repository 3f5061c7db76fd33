package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;

/**
 * Receiver that is able to notify that a download has been cancelled.
 *
 * Send a {@link DownloadCancelledReceiver#createIntent(long paperId) Broadcast Message},
 * using the factory method, and register this receiver to receive it.
 *
 */
public final class DownloadCancelledReceiver extends LocalReceiver<DownloadCancelledHandler> {

    /**
     * Extra keys use the same prefix as actions, so "PAPER_ID" gives the same key string as in
     * other receivers. Each intent's own action keeps them apart.
     */
    private static final String PAPER_ID = getUri("PAPER_ID");
    private static final String DOWNLOAD_CANCELLED = getUri("DOWNLOAD_CANCELLED");

    public DownloadCancelledReceiver(DownloadCancelledHandler handler) {
        super(handler, DOWNLOAD_CANCELLED);
    }
    /**
     * Creates a message that can be sent to notify that a download has been cancelled.
     * 
     * @param paperId The paper id part of the message.
     */
    public static Intent createIntent(long paperId) {
        Intent result = new Intent(DOWNLOAD_CANCELLED);
        result.putExtra(PAPER_ID, paperId);
        return result;
    }

    @Override
    protected void onReceive(DownloadCancelledHandler handler, Context context, Intent intent) {
        // A missing id reads as Constants.UNKNOWN_LONG and the message is dropped, so an id equal
        // to that value is never reported.
        long paperId = intent.getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG);
        if (paperId != Constants.UNKNOWN_LONG.longValue()) {
            handler.handleDownloadCancelled(paperId);
        }
    }
}

package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;

/**
 * Receiver that is able to notify that a Page high resolution file is downloaded.
 *
 * Send a {@link DownloadedHighresPageReceiver#createIntent(long, String) Broadcast Message},
 *  using the factory method, and register this receiver to receive it.
 *
 */
public final class DownloadedHighresPageReceiver extends LocalReceiver<DownloadedHighresPageHandler> {

    private static final String DOWNLOADED_HIGHRES_PAGE = getUri("DOWNLOADED_HIGHRES_PAGE");
    private static final String PAGE_ID = getUri("PAGE_ID");
    private static final String HIGHRES_PATH = getUri("HIGHRES_PATH");

    public DownloadedHighresPageReceiver(DownloadedHighresPageHandler handler) {
        super(handler, DOWNLOADED_HIGHRES_PAGE);
    }

    /**
     * Creates a message that can be sent to notify that a high res Page has
     * finished downloading.
     * 
     * 
     * @param pageId The page id part of the message. 
     * @param highresPath part of the message.
     */
    public static Intent createIntent(long pageId, String highresPath) {
        // Success and failure share one action; whether PAGE_ID is present decides which handler
        // method runs.
        Intent result = new Intent(DOWNLOADED_HIGHRES_PAGE);
        result.putExtra(PAGE_ID, pageId);
        result.putExtra(HIGHRES_PATH, highresPath);
        return result;
    }

    /**
     * Creates a message without page id, which is handled as a failed download.
     */
    public static Intent createIntent() {
        // Leaves PAGE_ID out, so onReceive reads Constants.UNKNOWN_LONG and reports a failure.
        return new Intent(DOWNLOADED_HIGHRES_PAGE);
    }

    @Override
    public void onReceive(DownloadedHighresPageHandler handler, Context context,
            Intent intent) {
        long pageId = intent.getLongExtra(PAGE_ID, Constants.UNKNOWN_LONG);
        // A page id equal to Constants.UNKNOWN_LONG also counts as a failure, even when sent
        // through the two-argument factory.
        if (pageId != Constants.UNKNOWN_LONG.longValue()) {
            // Forwarded as is; it is null if the sender passed null.
            String highresPath = intent.getStringExtra(HIGHRES_PATH);
            handler.handleHighresPageDownloaded(pageId, highresPath);
        } else {
            handler.handleHighResPageDownloadFailed();
        }
    }

}

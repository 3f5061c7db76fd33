package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;

/**
 * Receiver that is able to notify that a paper is downloaded.
 *
 * Send a {@link PaperDownloadedReceiver#createIntent(long, boolean) Broadcast Message},
 * using the factory method, and register this receiver to receive it.
 *
 */
public final class PaperDownloadedReceiver extends LocalReceiver<PaperDownloadedHandler> {

    private static final String PAPER_ID = getUri("PAPER_ID");
    /**
     * The key text reads DOWNLOAD_STATE; senders and readers must use this field rather than spell
     * out the key.
     */
    private static final String FAST_DOWNLOADED = getUri("DOWNLOAD_STATE");
    private static final String BOOK_ID = getUri("BOOK_ID");
    private static final String PAPER_DOWNLOADED = getUri("PAPER_DOWNLOADED");
    private static final String ONLY_HIGH_RES = getUri("ONLY_HIGH_RES");

    public PaperDownloadedReceiver(PaperDownloadedHandler handler) {
        super(handler, PAPER_DOWNLOADED);
    }

    /**
     * Creates a message that can be sent to notify that a paper has
     * finished downloading.
     * 
     * @param downloadedPaperId The paperId part of the message. 
     * @param fastDownloaded If the paper was downloaded in fast mode or not.
     */
    public static Intent createIntent(long downloadedPaperId, boolean fastDownloaded) {
        Intent result = new Intent(PAPER_DOWNLOADED);
        result.putExtra(PAPER_ID, downloadedPaperId);
        result.putExtra(FAST_DOWNLOADED, fastDownloaded);
        return result;
    }

    /**
     * Creates a message that can be sent to notify that a paper has
     * finished downloading.
     * 
     * @param downloadedPaperId The paperId part of the message. 
     * @param fastDownloaded If the paper was downloaded in fast mode or not.
     * @param bookId The book id.
     * @param onlyHighRes If set, the message is handled as a full download.
     */
    public static Intent createIntent(long downloadedPaperId, boolean fastDownloaded,
            long bookId, boolean onlyHighRes) {
        // Builds on the two-argument intent, so the action and the PAPER_ID and FAST_DOWNLOADED
        // extras stay the same.
        Intent result = createIntent(downloadedPaperId, fastDownloaded);
        result.putExtra(BOOK_ID, bookId);
        result.putExtra(ONLY_HIGH_RES, onlyHighRes);
        return result;
    }

    @Override
    public void onReceive(PaperDownloadedHandler handler, Context context, Intent intent) {
        long paperId = intent.getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG);
        // Messages without a known paper id are dropped.
        if (paperId != Constants.UNKNOWN_LONG.longValue()) {
            // The fast branch needs the flag to be present and true, and ONLY_HIGH_RES not set.
            // For example, fast true with onlyHighRes true counts as a full download.
            if (intent.hasExtra(FAST_DOWNLOADED)
                    && intent.getBooleanExtra(FAST_DOWNLOADED, false)
                    && !intent.getBooleanExtra(ONLY_HIGH_RES, false)) {
                // Intents from the two-argument factory have no BOOK_ID, so the handler then gets
                // Constants.UNKNOWN_LONG as the book id.
                long bookId = intent.getLongExtra(BOOK_ID, Constants.UNKNOWN_LONG);
                handler.handlePaperFastDownloaded(paperId, bookId);
            } else {
                handler.handlePaperFullDownloaded(paperId);
            }
        }
    }
}

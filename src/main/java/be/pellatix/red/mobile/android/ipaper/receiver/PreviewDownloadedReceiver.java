/*
 * Carries the outcome of a preview download as an intent. createIntent packs the paper id and
 * success flag under keys built by getUri, and onReceive unpacks them and passes them to the
 * handler given to the constructor, which registers for the same PREVIEW_DOWNLOADED action.
 */
package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;

public class PreviewDownloadedReceiver extends LocalReceiver<PreviewDownloadedHandler> {
    private static final String BOOK_PAPER_ID = getUri("PAPER_ID");
    private static final String DOWNLOAD_SUCCESS = getUri("DOWNLOAD_SUCCESS");
    private static final String PREVIEW_DOWNLOADED = getUri("PREVIEW_DOWNLOADED");

    public static Intent createIntent(long previewBookPaperId, boolean success) {
        Intent intent = new Intent(PREVIEW_DOWNLOADED);
        intent.putExtra(BOOK_PAPER_ID, previewBookPaperId);
        intent.putExtra(DOWNLOAD_SUCCESS, success);

        return intent;
    }

    public PreviewDownloadedReceiver(PreviewDownloadedHandler handler) {
        super(handler, PREVIEW_DOWNLOADED);
    }

    @Override
    public void onReceive(PreviewDownloadedHandler previewDownloadedHandler, Context context,
            Intent intent) {

        long paperId = intent.getLongExtra(BOOK_PAPER_ID, Constants.UNKNOWN_LONG);

        // An intent without a paper id reads as the UNKNOWN_LONG default and is dropped, so the
        // handler only sees real ids; a missing success flag reads as false.
        if(paperId != Constants.UNKNOWN_LONG.longValue()) {
            previewDownloadedHandler.handlePreviewDownloaded(paperId, intent.getBooleanExtra(DOWNLOAD_SUCCESS,
                    false));
        }
    }
}

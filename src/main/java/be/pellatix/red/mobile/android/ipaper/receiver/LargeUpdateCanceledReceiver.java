/*
 * Sends and receives canceled large update notices within the app. createIntent tags the prefixed
 * action with the paper id, and onReceive passes that id on to the handler.
 */
package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;

public final class LargeUpdateCanceledReceiver extends LocalReceiver<LargeUpdateCanceledHandler> {

    private static final String LARGE_UPDATE_CANCELED = getUri("LARGE_UPDATE_CANCELED");
    private static final String PAPER_ID = getUri("PAPER_ID");
    
    public static Intent createIntent(long paperId) {
        Intent intent = new Intent(LARGE_UPDATE_CANCELED);
        intent.putExtra(PAPER_ID, paperId);
        return intent;
    }

    public LargeUpdateCanceledReceiver(LargeUpdateCanceledHandler handler) {
        super(handler, LARGE_UPDATE_CANCELED);
    }

    @Override
    public void onReceive(LargeUpdateCanceledHandler handler, Context context,
            Intent intent) {
        // A missing id reads as UNKNOWN_LONG, and such messages are dropped without calling the
        // handler.
        long paperId = intent.getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG);
        if (paperId != Constants.UNKNOWN_LONG.longValue()) {
            handler.handleLargeUpdateCanceled(paperId);
        }
    }
}

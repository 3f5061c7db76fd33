package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;

import java.io.Serializable;

/**
 * Receiver that is able to notify that a new homepaper is available.
 *
 * Send a {@link NewestHomePaperReceiver#createIntent(Serializable) BroadcastMessage} ,
 * using the factory method, and register this receiver to receive it.
 *
 */
public final class NewestHomePaperReceiver extends LocalReceiver<NewestHomePaperHandler> {
    
    private static final String PAPER_ID = getUri("PAPER_ID");
    private static final String REFRESHED_NEWEST_HOMEPAPER = getUri("REFRESHED_NEWEST_HOMEPAPER");

    public NewestHomePaperReceiver(NewestHomePaperHandler handler) {
        super(handler, REFRESHED_NEWEST_HOMEPAPER);
    }

    /**
     * Creates a message that can be sent to notify that a new homepaper is available.
     * 
     * @param newestPaperId The paperId part of the message.
     */
    public static Intent createIntent(Serializable newestPaperId) {
        Intent result = new Intent(REFRESHED_NEWEST_HOMEPAPER);
        // Senders must pass a Long. The value is read back with getLongExtra, which yields
        // Constants.UNKNOWN_LONG for a missing extra or any other type.
        result.putExtra(PAPER_ID, newestPaperId);
        return result;
    }

    @Override
    public void onReceive(NewestHomePaperHandler handler, Context context, Intent intent) {
        // Unlike the other receivers, an unknown id is not filtered out, so handlers must check
        // for Constants.UNKNOWN_LONG themselves.
        handler.handleNewestHomePaper(intent.getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG));
    }
}

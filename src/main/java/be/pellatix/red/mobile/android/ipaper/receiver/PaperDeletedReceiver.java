package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Receiver that is able to notify that a paper is deleted.
 * 
 * Send a {@link PaperDeletedReceiver#createIntent() Broadcast Message}, using the factory
 * method, and register this receiver to receive it.
 */
public final class PaperDeletedReceiver extends LocalReceiver<PaperDeletedHandler> {

    private static String PAPERS_DELETED = getUri("PAPERS_DELETED");

    public PaperDeletedReceiver(PaperDeletedHandler handler) {
        super(handler, PAPERS_DELETED);
    }

    /**
     * Creates a message that can be sent to notify that papers are deleted.
     */
    public static Intent createIntent() {
        // Carries no extras, so every message on this action leads to handlePaperDeleted without
        // any check.
        return new Intent(PAPERS_DELETED);
    }

    @Override
    public void onReceive(PaperDeletedHandler handler, Context context, Intent intent) {
        handler.handlePaperDeleted();
    }
}

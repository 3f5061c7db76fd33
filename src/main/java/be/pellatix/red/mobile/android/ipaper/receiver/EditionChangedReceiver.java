package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Receiver that is able to notify that the edition has changed.
 *
 * Send a {@link EditionChangedReceiver#createIntent(boolean) BroadcastMessage} ,
 * using the factory method, and register this receiver to receive it.
 *
 */
public final class EditionChangedReceiver extends LocalReceiver<EditionChangedHandler> {
    
    private static final String EDITION_CHANGED = getUri("EDITION_CHANGED");
    private static final String IS_SUCCESS = getUri("IS_SUCCESS");

    public EditionChangedReceiver(EditionChangedHandler handler) {
        super(handler, EDITION_CHANGED);
    }

    /**
     * Creates a message that can be sent to notify that the edition has updated.
     * 
     * @param isSuccess The result of the edition updating. 
     */
    public static Intent createIntent(boolean isSuccess) {
        // One action carries both outcomes; the boolean extra picks the handler method.
        Intent result = new Intent(EDITION_CHANGED);
        result.putExtra(IS_SUCCESS, isSuccess);
        return result;
    }

    @Override
    protected void onReceive(EditionChangedHandler handler, Context context,
            Intent intent) {
        // Without the flag a message counts as a failed edition change, because the default is
        // false.
        boolean isSuccess = intent.getBooleanExtra(IS_SUCCESS, false);
        if (isSuccess) {
            handler.handleEditionChangeSucceeded();
        } else {
            handler.handleEditionChangeFailed();
        }
    }
}

package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * @see EditionChangedReceiver
 */
public interface EditionChangedHandler {

    /**
     * Handles the broadcast message about the notification that the edition updating
     * has succeeded.
     */
    void handleEditionChangeSucceeded();

    /**
     * Handles the broadcast message about the notification that the edition updating
     * has failed.
     */
    void handleEditionChangeFailed();
}

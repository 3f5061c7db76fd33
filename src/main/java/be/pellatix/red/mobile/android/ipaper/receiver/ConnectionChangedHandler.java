package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * Only the new state is passed; the previous state is not.
 */
public interface ConnectionChangedHandler {

    /**
     * Handles a change of the connection state.
     */
    void handleConnectionChange(boolean hasConnection);
}

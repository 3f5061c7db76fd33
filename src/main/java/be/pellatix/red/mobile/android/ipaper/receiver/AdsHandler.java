package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * @see AdsReceiver
 */
public interface AdsHandler {

    /**
     * Handles the broadcast message about the notification that splash
     * screens are available.
     *
     * @param reloadTime The time sent along with the broadcast.
     */
    void handleSplashAvailable(int reloadTime);

    /**
     * Handles the broadcast message about the notification that post-splash
     * screens are available.
     *
     * @param reloadTime The time sent along with the broadcast.
     */
    void handlePostSplashAvailable(int reloadTime);
}

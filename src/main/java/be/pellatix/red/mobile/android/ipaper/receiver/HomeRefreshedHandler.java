package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * @see HomeRefreshedReceiver
 */
public interface HomeRefreshedHandler {

    /**
     * The home has been refreshed.
     *
     * @param availablePaperIds The paper ids that are available.
     */
    void homeRefreshed(long[] availablePaperIds);
}

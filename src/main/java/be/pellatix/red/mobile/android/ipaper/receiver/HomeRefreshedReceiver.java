package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Receiver that is able to notify that the home has been refreshed.
 *
 * Send a {@link HomeRefreshedReceiver#createIntent(long[]) Broadcast Message},
 * using the factory method, and register this receiver to receive it.
 *
 */
public final class HomeRefreshedReceiver extends LocalReceiver<HomeRefreshedHandler> {

    private static final String AVAILABLE_PAPER_IDS = getUri("AVAILABLE_PAPER_IDS");
    private static final String HOME_REFRESHED = getUri("HOME_REFRESHED");
    
    public HomeRefreshedReceiver(HomeRefreshedHandler handler) {
        super(handler, HOME_REFRESHED);
    }

    /**
     * Creates a message that can be sent to notify that the home has been refreshed.
     * 
     * @param availablePaperIds The paper ids that are available.
     */
    public static Intent createIntent(long[] availablePaperIds) {
        Intent result = new Intent(HOME_REFRESHED);
        // If null is passed here, the message does nothing, because onReceive drops a null array.
        result.putExtra(AVAILABLE_PAPER_IDS, availablePaperIds);
        return result;
    }

    @Override
    protected void onReceive(HomeRefreshedHandler handler, Context context, Intent intent) {
        long[] ids = intent.getLongArrayExtra(AVAILABLE_PAPER_IDS);
        // An empty array still reaches the handler; only a missing or null array is dropped.
        if (ids != null) {
            handler.homeRefreshed(ids);
        }
    }
}

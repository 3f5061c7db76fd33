package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In contrast to the class this one extends, this receiver broadcasts and receives its
 * messages locally within the application, using a prepended uri. The uri used is
 * be.pellatix.red.mobile.android.
 *
 */
public abstract class LocalReceiver<T> extends BaseReceiver<T> {

    public LocalReceiver(T handler, String message) {
        super(handler, message);
    }

    /**
     * Prefixes every action and extra key, e.g. "PAPER_ID" becomes
     * "be.pellatix.red.mobile.android.PAPER_ID". Factories and filters must both go through this
     * method, or they will not match.
     */
    protected static String getUri(String message) {
        return "be.pellatix.red.mobile.android." + message;
    }

    /**
     * Broadcast the given intent.
     *
     * @param context {@link Context} to use.
     * @param intent Intent to broadcast.
     */
    protected static void broadcast(Context context, Intent intent) {
        // LocalBroadcastManager delivers only inside this process, so these intents never leave
        // the app.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Requires a valid {@link Context} and one or more {@link LocalReceiver receivers}
     * to register.
     *
     * @param context Context.
     * @param localReceivers Receivers to register.
     */
    public static void register(Context context, LocalReceiver... localReceivers) {
        // Receivers registered here only get local broadcasts and must be removed through
        // unregister, which uses the same LocalBroadcastManager.
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        register(localBroadcastManager, localReceivers);
    }

    private static void register(LocalBroadcastManager localBroadcastManager,
            LocalReceiver... localReceivers) {
        for (LocalReceiver localReceiver : localReceivers) {
            localReceiver.register(localBroadcastManager);
        }
    }

    private void register(LocalBroadcastManager localBroadcastManager) {
        // Uses the filter built in the constructor, so a receiver listens to its own action only.
        localBroadcastManager.registerReceiver(this, getIntentFilter());
    }

    /**
     * Requires a valid {@link Context} and one or more {@link LocalReceiver receivers}
     * to unregister.
     *
     * @param context Context.
     * @param localReceivers Receivers to unregister.
     */
    public static void unregister(Context context, LocalReceiver... localReceivers) {
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(context);
        unregister(localBroadcastManager, localReceivers);
    }

    private static void unregister(LocalBroadcastManager localBroadcastManager,
            LocalReceiver... localReceivers) {
        for (LocalReceiver localReceiver : localReceivers) {
            // Removal needs only the receiver instance, not its filter.
            localBroadcastManager.unregisterReceiver(localReceiver);
        }
    }
}

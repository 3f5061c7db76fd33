package be.pellatix.red.mobile.android.ipaper.receiver;

import android.app.Activity;

/**
 * 
 * Base class for all remote listeners. Remote listeners are registered and unregistered through an activity.
 * 
 */
public abstract class RemoteReceiver<T> extends BaseReceiver<T> {

    public RemoteReceiver(T handler, String uri) {
        super(handler, uri);
    }
    
    /**
     * Each listener registers with its own intent filter. Every listener passed here must later be
     * passed to unregister on the same activity.
     */
    public static void register(Activity activity, RemoteReceiver... listeners) {
        for (RemoteReceiver listener : listeners) {
            activity.registerReceiver(listener, listener.getIntentFilter());
        }
    }
    
    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered.
     */
    public static void unregister(Activity activity, RemoteReceiver... listeners) {
        for(RemoteReceiver listener : listeners) {
            activity.unregisterReceiver(listener);
        }
    }
}

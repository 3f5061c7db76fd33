package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A receiver that wraps a handler interface. If a message is broadcasted, the receiver will
 * call the appropriate handler method.
 *
 * @param <T> The type of handler that will handle the actual receive method defined in the
 *            extending classes.
 */
public abstract class BaseReceiver<T> extends BroadcastReceiver {

    /**
     * May be null; in that case every delivered message is dropped.
     */
    private final T handler;
    private final IntentFilter intentFilter;

    /**
     * To create a receiver, the handler and the message must be specified.
     *
     * @param handler Handler to call; if {@code null}, received messages are ignored.
     * @param message The action the receiver listens to.
     */
    public BaseReceiver(T handler, String message) {
        this.handler = handler;
        // Built once from a single action, so each receiver matches exactly one action, and
        // registering and unregistering see the same filter.
        this.intentFilter = new IntentFilter(message);
    }

    /**
     * {@link IntentFilter} will be used for registering or unregistering this receiver.
     */
    protected final IntentFilter getIntentFilter() {
        return intentFilter;
    }


    /**
     * Final so subclasses cannot skip the null check below; they implement the three-argument
     * overload instead.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Because of this guard, subclasses never receive a null handler.
        if (handler != null) {
            onReceive(handler, context, intent);
        }
    }

    /**
     * It is this method that should process the received {@link Intent}.
     *
     * @param handler Handler to use.
     * @param context As given in {@link BaseReceiver#onReceive(android.content.Context,
     *  android.content.Intent)}.
     * @param intent As given in {@link BaseReceiver#onReceive(android.content.Context,
     *  android.content.Intent)}.
     */
    protected abstract void onReceive(T handler, Context context, Intent intent);
}

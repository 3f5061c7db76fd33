package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import be.pellatix.red.mobile.android.ipaper.PaperApp;

/**
 * Receives the system's connectivity broadcast and tells the handler whether a fast (Wi-Fi or
 * Ethernet) connection is up now.
 */
public final class ConnectionChangedReceiver extends RemoteReceiver<ConnectionChangedHandler> {

    @SuppressWarnings("deprecation")
    public ConnectionChangedReceiver(ConnectionChangedHandler handler) {
        super(handler, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    protected void onReceive(ConnectionChangedHandler handler, Context context, Intent intent) {
        handler.handleConnectionChange(PaperApp.isOnlineFast());
    }
}

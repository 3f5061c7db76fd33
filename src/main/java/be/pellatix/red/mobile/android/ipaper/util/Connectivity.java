package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity utility class.
 */
public class Connectivity {

    /**
     * Check if mobile network connectivity is available.
     *
     * @param context calling activity
     * @return true if mobile connection available
     */
    public static boolean hasMobileConnection(Context context) {
        // The result stays false when the system service or the mobile network info is
        // unavailable.
        boolean hasMobileConnection = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo mobIntNtwkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A network that is still connecting counts as available.
            if (mobIntNtwkInfo != null && mobIntNtwkInfo.isConnectedOrConnecting()) {
                hasMobileConnection = true;
            }
        }
        return hasMobileConnection;
    }

    /**
     * Check if Wi-Fi connectivity is available.
     *
     * @param context calling activity
     * @return true if Wi-Fi connection available
     */
    public static boolean hasWIFIConnection(Context context) {
        // The result stays false when the system service or the Wi-Fi network info is unavailable.
        boolean hasWifiConnection = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo wifiIntNtwkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiIntNtwkInfo != null && wifiIntNtwkInfo.isConnectedOrConnecting()) {
                hasWifiConnection = true;
            }
        }
        return hasWifiConnection;
    }

    /**
     * Check for any connectivity.
     *
     * @param context calling activity
     * @return true if any connection is available
     */
    public static boolean hasConnection(Context context) {
        // Only mobile and Wi-Fi networks are checked. Any other network type leaves this false.
        boolean hasConnection = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo mobIntNtwkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            final NetworkInfo wifiIntNtwkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Either network being connected or connecting is enough. The same rule applies as in
            // the two single-network checks.
            if ((mobIntNtwkInfo != null && mobIntNtwkInfo.isConnectedOrConnecting())
                    || (wifiIntNtwkInfo != null && wifiIntNtwkInfo.isConnectedOrConnecting())) {
                hasConnection = true;
            }
        }
        return hasConnection;
    }

}

package mobi.zennotix.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This class contains utils methods allowing you to manage network connection.
 */
public final class Connectivity {

    private Connectivity() {
        // utility class
    }

    /**
     * Indicates whether the device is connected to the Mobile network
     *
     * @param pContext Context used to get the service
     * @return true is connected to the Mobile data network
     */
    public static boolean hasMobileConnection(Context pContext) {
        boolean result = false;
        // If the service is unavailable, the result stays false.
        ConnectivityManager manager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // getNetworkInfo returns null on devices without that network type.
            NetworkInfo netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A network that is still connecting counts as connected.
            if ((netInfo != null) && (netInfo.isConnectedOrConnecting())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Indicates whether the device is connected to a WIFI network
     *
     * @param pContext Context used to get the service
     * @return true is connected to the WIFI network
     */
    public static boolean hasWIFIConnection(Context pContext) {
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((netInfo != null) && (netInfo.isConnectedOrConnecting())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Indicates whether the device is connected to a network
     *
     * @param pContext Context used to get the service
     * @return true is connected to a network
     */
    public static boolean hasConnection(Context pContext) {
        ConnectivityManager manager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // Only mobile and Wi-Fi are checked, so any other network type reports false.
            NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Either type connected or connecting is enough.
            return (
                    ((mobileInfo != null) && mobileInfo.isConnectedOrConnecting())
                            || ((wifiInfo != null) && wifiInfo.isConnectedOrConnecting())
            );
        }
        return false;
    }
}

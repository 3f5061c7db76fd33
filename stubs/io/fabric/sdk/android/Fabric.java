// Stand-in for the Fabric SDK (the host of the Crashlytics kit), which is not served here: it
// starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Entry point that starts crash-reporting kits.
 */
public class Fabric {

    /**
     * Would start the given kits; the stand-in starts none.
     */
    public static void with(Context context, Crashlytics... kits) {
    }
}

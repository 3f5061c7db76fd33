package mobi.zennotix.pellatix.common.utils;

import android.os.Build;

/**
 * Which platform features the running SDK offers.
 */
public final class SDKUtils {

    private SDKUtils() {
        // utility class
    }

    /**
     * View.animate() (ViewPropertyAnimator) came with API 12.
     */
    public static boolean areAnimationsAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Context.MODE_MULTI_PROCESS came with API 11.
     */
    public static boolean areMultiProcessPreferencesAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Bitmap.setHasAlpha came with API 12.
     */
    public static boolean isBitmapAlphaAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}

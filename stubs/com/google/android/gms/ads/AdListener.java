// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: the
// callbacks of an ad view; subclasses override the ones they need.
package com.google.android.gms.ads;

/**
 * Ad events; every callback does nothing by default.
 */
public abstract class AdListener {

    /**
     * No ad was loaded; the error code says why (3 = no fill).
     */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}

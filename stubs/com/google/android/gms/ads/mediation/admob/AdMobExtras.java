// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: extra
// request parameters for the AdMob network. The stand-in sends no request, so they are not kept.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/**
 * Network extras added to an ad request.
 */
public class AdMobExtras {

    public AdMobExtras(Bundle extras) {
    }
}

// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: an ad
// request. The stand-in sends no request, so the targeting given to the builder is not kept.
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * A request for one Ad Manager ad, made with {@link Builder}.
 */
public class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static class Builder {

        public Builder addNetworkExtras(AdMobExtras networkExtras) {
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}

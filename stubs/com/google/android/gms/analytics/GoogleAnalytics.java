// Stand-in for Google Analytics (play-services-analytics), which is not served here: it hands out
// trackers that keep their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The analytics singleton of the process.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A new tracker for the given property id (e.g. "UA-12345-1").
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Seconds between dispatches; unused, as nothing is dispatched.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }
}

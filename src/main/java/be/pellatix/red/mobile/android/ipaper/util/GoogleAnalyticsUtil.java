/*
 * Sends analytics hits through the application's shared tracker: two event overloads that differ
 * only in whether a numeric value is attached, and one screen-view hit. Each entry point fetches
 * the tracker anew on every call, does nothing when none is available, and logs instead of
 * throwing when the analytics library fails, so tracking cannot break the caller. trackElapsedTime
 * keeps one timer alive across calls, reporting the previous interval before restarting it.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.zennotix.android.common.utils.Log;

/**
 * Tracking utility class.
 */
public class GoogleAnalyticsUtil {

    public static void track(String category, String action, String label, long value) {
        try {
            Tracker gaTracker = PaperApp.getTracker();
            // A null tracker means analytics is not available; the call then sends nothing and
            // logs nothing.
            if (gaTracker != null) {
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                eventBuilder.setCategory(category);
                eventBuilder.setAction(action);
                eventBuilder.setLabel(label);
                eventBuilder.setValue(value);
                gaTracker.send(eventBuilder.build());
            }
        } catch (RuntimeException e) {
            // Any runtime failure while building or sending is swallowed here after a warning, so
            // callers need no error handling.
            Log.w("TrackingUtil", "Could not track (category: " + category + ", action: " + action + ", label: " + label + ", value: " + value + ")");
        }
    }

    public static void track(String category, String action, String label) {
        try {
            Tracker gaTracker = PaperApp.getTracker();
            if (gaTracker != null) {
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                eventBuilder.setCategory(category);
                eventBuilder.setAction(action);
                eventBuilder.setLabel(label);
                gaTracker.send(eventBuilder.build());
            }
        } catch (RuntimeException e) {
            Log.w("TrackingUtil", "Could not track (category: " + category + ", action: " + action + ", label: " + label + ")");
        }
    }

    public static void track(String pageView) {
        try {
            Tracker gaTracker = PaperApp.getTracker();
            if (gaTracker != null) {
                HitBuilders.ScreenViewBuilder eventBuilder = new HitBuilders.ScreenViewBuilder();
                // The screen name is set on the shared tracker itself, not on the hit, so it also
                // applies to later hits sent through this tracker.
                gaTracker.setScreenName(pageView);
                gaTracker.send(eventBuilder.build());
            }
        } catch (RuntimeException e) {
            Log.w("TrackingUtil", "Could not track (pageView: " + pageView + ")");
        }
    }

    /**
     * Tracks the elapsed time of the previous timer (if any) and starts the timer again.
     *
     * @param oldTimer       timer from the previous article, or null to create a new one
     * @param checkForTimers whether the elapsed time should be tracked on the view element
     */
    public static TimerUtil.Timer trackElapsedTime(TimerUtil.Timer oldTimer, boolean checkForTimers, ViewElement viewElement, boolean landscapeMode, boolean afterRotation) {

        // Example: a first call with null builds and starts a fresh timer without reporting
        // anything. Later calls report the old timer's interval to viewElement, only when
        // checkForTimers is set and viewElement is non-null, and then restart that same instance,
        // which the caller passes back in next time.
        if (oldTimer != null) {
            if (viewElement != null && checkForTimers) {
                viewElement.trackElapsedTime(landscapeMode, afterRotation, oldTimer);
            }
        } else {
            oldTimer = new TimerUtil.Timer();
        }
        TimerUtil.start(oldTimer);

        return oldTimer;
    }
}

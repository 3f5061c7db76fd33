// Stand-in for the Crashlytics crash-reporting library, which is not served here: it reports
// nothing and keeps nothing, so the breadcrumb logged for every XML event costs nothing.
package com.crashlytics.android;

/**
 * The crash-reporting kit that PaperApp hands to Fabric.with.
 */
public class Crashlytics {

    /**
     * A breadcrumb for the next crash report; dropped.
     */
    public static void log(String msg) {
    }

    /**
     * A non-fatal exception report; dropped.
     */
    public static void logException(Throwable throwable) {
    }
}

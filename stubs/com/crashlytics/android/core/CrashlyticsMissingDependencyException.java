// Stand-in for the Crashlytics crash-reporting library, which is not served here: the exception
// Fabric.with would throw when the build lacks the Crashlytics kit. The stand-in never throws it.
package com.crashlytics.android.core;

/**
 * Unchecked, as PaperApp catches it around Fabric.with, which declares nothing.
 */
public class CrashlyticsMissingDependencyException extends RuntimeException {
}

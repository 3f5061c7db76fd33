/*
 * Holds the shared package-style prefix that intent names are built on.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public interface Broadcast {
	String BASE_INTENT = "be.pellatix.red.mobile.android.";
}

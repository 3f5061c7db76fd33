/*
 * Holds the two orientation names, each equal to its own value.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public interface Orientation {
	String LANDSCAPE = "LANDSCAPE";
	String PORTRAIT = "PORTRAIT";

}

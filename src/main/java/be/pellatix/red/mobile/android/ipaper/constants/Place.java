/*
 * Holds two string markers, BEFORE and AFTER, each equal to its own name.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public interface Place {
	String BEFORE = "BEFORE";
	String AFTER = "AFTER";

}

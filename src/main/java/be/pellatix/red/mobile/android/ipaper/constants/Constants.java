/*
 * Holds sentinel values: -1 marks unknown, and -2 marks zone selection so it cannot collide with
 * unknown.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public interface Constants {
	int UNKNOWN_INT = -1;
	Long UNKNOWN_LONG = -1L;
	Long ZONE_SELECTION_ID = -2L;
}

/*
 * Three-valued flag: TRUE and FALSE plus a READY value.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview;

public enum ExtendedBoolean {
	TRUE,
	READY,
	FALSE;
}

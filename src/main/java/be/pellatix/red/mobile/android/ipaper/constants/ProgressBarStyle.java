package be.pellatix.red.mobile.android.ipaper.constants;

public enum ProgressBarStyle {
	/**
	 * Declaration order fixes ordinal() and values() order.
	 */
	CENTER, RIGHT, KIOSK;
}

/*
 * Lists purchase outcomes that can be looked up by position.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public enum PurchaseState {
	PURCHASED,
	CANCELED,
	REFUNDED;

	public static PurchaseState valueOf(final int _ordinal) {
		PurchaseState[] values = PurchaseState.values();
		// An out-of-range index such as -1 or 3 falls back to CANCELED instead of throwing.
		if (_ordinal < 0 || _ordinal >= values.length) {
			return CANCELED;
		} else {
			return values[_ordinal];
		}
	}
}

/*
 * Holds integer codes 0 and 1 for the two delete modes.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public class DeleteType {

	public static final int DELETE_FROM_KIOSK = 0;
	public static final int DELETE_FROM_KIOSK_IF_NOT_AVAILABLE = 1;

}

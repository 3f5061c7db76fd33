package be.pellatix.red.mobile.android.ipaper.dto;

import android.os.Parcelable;

import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;

/**
 * Any element shown in the pager. It must be Parcelable and must be able to report both its
 * opening and its reading time.
 */
public interface ViewElement extends Parcelable {
	public abstract boolean isAd();

	/**
	 * Send a tracking pixel that this view element is opened
	 */
	void trackView(boolean landscapeMode);

	/**
	 * Send a tracking pixel calculating the time spent on this viewelement
	 * 
	 * @param landscapeMode
	 *            orientation The orientation
	 * @param afterRotation
	 *            The rotation flag
	 * @param timer
	 *            Timer
	 */
	void trackElapsedTime(boolean landscapeMode, boolean afterRotation, TimerUtil.Timer timer);

}

/*
 * Keeps two static listener lists, one for download progress and one for download completion, and
 * relays events to them through a single Handler. The Handler is created by the first register
 * call, so it is bound to the Looper of that thread and every listener callback runs there. Until
 * something has registered, doUpdate, updateProgressbar and downloadComplete drop their events.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;
import android.os.Handler;

import be.pellatix.red.mobile.android.ipaper.receiver.DownloadCompleteListener;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Updating the downloadnotification and progressbar is done via a progress
 * listener.
 * 
 */
public class DownloadProgressUtil {

	/**
	 * Holds no duplicates and no nulls, because the register method checks for both before adding.
	 */
	private static List<DownloadProgressListener> downloadUpdateListeners = new ArrayList<DownloadProgressListener>();

	private static List<DownloadCompleteListener> downloadCompleteListeners = new ArrayList<DownloadCompleteListener>();

	/**
	 * Created lazily and never cleared, so it stays set after listeners are unregistered or reset.
	 */
	private static Handler mHandler;

	public static void registerProgressListener(DownloadProgressListener downloadProgressListener){
		// The contains check uses equals, so registering the same listener twice still gives one
		// callback per event.
		if(downloadProgressListener != null && !downloadUpdateListeners.contains(downloadProgressListener)){
			downloadUpdateListeners.add(downloadProgressListener);
		}
		if(mHandler == null){
			// new Handler() binds to the calling thread's Looper and throws a RuntimeException on
			// a thread without one.
			mHandler = new Handler();
		}
	}

	public static void unregisterProgressListener(DownloadProgressListener downloadProgressListener){
		downloadUpdateListeners.remove(downloadProgressListener);
	}

	public static void registerCompleteListener(DownloadCompleteListener downloadCompleteListener){
		if(downloadCompleteListener != null && !downloadCompleteListeners.contains(downloadCompleteListener)){
			downloadCompleteListeners.add(downloadCompleteListener);
		}
		if(mHandler == null){
			mHandler = new Handler();
		}
	}

	public static void unregisterCompleteListener(DownloadCompleteListener downloadCompleteListener){
		downloadCompleteListeners.remove(downloadCompleteListener);
	}

	public static void resetAllProgressListeners(){
		downloadUpdateListeners.clear();
	}

	public static void resetAllCompleteListeners(){
		downloadCompleteListeners.clear();
	}
	public static void registerToastMessage(final Context context) {
		// Each call adds a new anonymous listener that the contains check cannot match, so calling
		// this twice shows two toasts per completed download.
		registerCompleteListener(new DownloadCompleteListener() {

			@Override
			public void downloadComplete(String paperName, String date) {
				DialogUtil.showDownloadCompleteToast(context, paperName, date);
			}
		});
	}

	public static void doUpdate(final long paperId, final int percentage, final String status) {
		if(mHandler != null) {
			// The final parameters are captured, so the posted Runnable reports the values from
			// the moment of the call, even if it runs later.
			mHandler.post(new Runnable() {
				@Override
				synchronized public void run() {
					for (DownloadProgressListener downloadProgressListener : downloadUpdateListeners) {
						if (downloadProgressListener != null) {
							downloadProgressListener.updateProgressbar(paperId, percentage, status);
						}
					}
				}
			});
		}
	}

	public static void downloadComplete(String paperName, final String date) {
		// Skipped when no listener is registered at call time.
		if(downloadCompleteListeners.size() != 0 && mHandler != null) {
			final String pubName = paperName;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Iterates over a copy, so a listener may unregister itself inside its
					// callback without breaking the loop.
					for (DownloadCompleteListener downloadCompleteListener : new ArrayList<DownloadCompleteListener>(downloadCompleteListeners)) {
						downloadCompleteListener.downloadComplete(pubName, date);
					}
				}
			});
		}
	}

	/**
	 * Delivers the same progress callback as doUpdate, but takes paperId as its last parameter.
	 */
	public static void updateProgressbar(final int percentage, final String status, final long paperId) {
		if(mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (DownloadProgressListener downloadProgressListener : downloadUpdateListeners) {
						if(downloadProgressListener != null) {
							downloadProgressListener.updateProgressbar(paperId, percentage, status);
						}
					}
				}
			});
		}
	}

	private DownloadProgressUtil() {
	}
}

/*
 * Defines integer download-state codes, groups them as decimal-string arrays and provides
 * predicates over those groups. The numbers are not in lifecycle order: PENDING is 30 and
 * PREPARING is 35, both below DOWNLOADING_FAST at 40. So code must compare states by equality,
 * never by range. Each of the eleven codes falls in exactly one of the three arrays, and a new
 * state has to be added to one of them.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public final class DownloadState {

	public static final int NOT_DOWNLOADED = 0;
	public static final int DOWNLOADED_FIRST_PAGE_OF_BOOKS = 10;
	public static final int DOWNLOADED_FAST = 20;
	public static final int DOWNLOADED_FULL = 25;
	public static final int DOWNLOADING_FAST = 40;
	public static final int PENDING = 30;
	public static final int PREPARING = 35;
	public static final int DOWNLOADING_FAST_PAGES = 44;
	public static final int PENDING_HIGHRES = 50;
	public static final int DOWNLOADING_HIGHRES = 60;
	public static final int DOWNLOADING_FAST_ASSETS = 48;

	/**
	 * DOWNLOADED_STATES is {"20","25"}; these arrays hold the same codes as the predicates, but as
	 * text.
	 */
	public static final String[] DOWNLOADED_STATES = new String[] { String.valueOf(DOWNLOADED_FAST), String.valueOf(DOWNLOADED_FULL) };
	/**
	 * Code 10 counts as not downloaded here, even though downloadedFirstPageOfBooks returns true
	 * for it.
	 */
	public static final String[] NOT_DOWNLOADED_STATES = new String[] { String.valueOf(NOT_DOWNLOADED), String.valueOf(DOWNLOADED_FIRST_PAGE_OF_BOOKS) };
	public static final String[] DOWNLOADING_STATES = new String[] { String.valueOf(PENDING), String.valueOf(PREPARING), String.valueOf(DOWNLOADING_FAST), String.valueOf(DOWNLOADING_FAST_PAGES),
			String.valueOf(DOWNLOADING_FAST_ASSETS), String.valueOf(PENDING_HIGHRES), String.valueOf(DOWNLOADING_HIGHRES) };

	public static boolean isDownloaded(final int downloadState) {
		return downloadState == DOWNLOADED_FAST || downloadState == DOWNLOADED_FULL;
	}

	public static boolean isDownloadedFull(final int downloadState) {
		return downloadState == DOWNLOADED_FULL;
	}

	public static boolean isDownloadedFast(final int downloadState) {
		return downloadState == DOWNLOADED_FAST;
	}

	/**
	 * Returns true for 10, 20 and 25, because a full or fast download also includes the first
	 * pages.
	 */
	public static boolean downloadedFirstPageOfBooks(final int downloadState) {
		return downloadState == DOWNLOADED_FIRST_PAGE_OF_BOOKS || isDownloaded(downloadState);
	}

	/**
	 * Only the three active fast codes (40, 44 and 48) count; PENDING and PREPARING do not.
	 */
	public static boolean isDownloadingFast(final int downloadState) {
		return downloadState == DOWNLOADING_FAST || downloadState == DOWNLOADING_FAST_PAGES || downloadState == DOWNLOADING_FAST_ASSETS;
	}

	public static boolean isPendingOrDownloadingHighres(final int downloadState) {
		return downloadState == PENDING_HIGHRES || downloadState == DOWNLOADING_HIGHRES;
	}
	
	/**
	 * Returns true only for the two queued codes, 30 and 50.
	 */
	public static boolean isPendingFastOrHighres(final int downloadState) {
		return downloadState == PENDING || downloadState == PENDING_HIGHRES;
	}

	/**
	 * Prevent instantiation.
	 */
	private DownloadState() {
	}

}

/*
 * Holds the codes stored by DEFAULT_DOWNLOAD_OPTION, which Preferences maps to summaries.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

public interface DownloadOptionPreference {
	String DOWNLOAD_OPTION_ASK = "0";
	String DOWNLOAD_OPTION_FAST = "1";
	String DOWNLOAD_OPTION_FULL = "2";
}

package mobi.zennotix.pellatix.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PicturePreferencesHelper {

	private static final String PREFERENCES_NAME = "picturePrefs";
	public static final String PREF_CONFIG_PICTURE_BASE_URL = "prefConfigPicBaseUrl";

	/**
	 * Returns preferencess.
	 * @param context
	 * @return
	 */
	@SuppressLint("InlinedApi")
	private static SharedPreferences getPreferences(Context context) {
		// MODE_MULTI_PROCESS reloads values written by other processes. Where the SDK lacks it,
		// private mode 0 is used.
		return SDKUtils.areMultiProcessPreferencesAvailable()
				? context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS)
						: context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Saves the picture base url to shared prefs.
	 * @param context
	 * @param inPictureBaseUrl
	 */
	public static void savePictureBaseURL(Context context, String inPictureBaseUrl) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(PREF_CONFIG_PICTURE_BASE_URL, inPictureBaseUrl);
		// commit writes to disk synchronously and blocks the caller. Its boolean result is
		// ignored.
		editor.commit();
	}

	/**
	 * Returns the base url pointing to picture cdn.
	 * @param context
	 * @return
	 */
	public static String getPictureBaseURL(Context context) {
		// Returns an empty string until a base URL has been saved.
		return getPreferences(context).getString(PREF_CONFIG_PICTURE_BASE_URL, "");
	}

	/**
	 * Register an OnSharedPreferenceChangeListener on the picture preferences.
	 * 
	 * @param inContext
	 * @param inListener
	 */
	public static final void setOnPreferencesChangedListener(final Context inContext,
			final SharedPreferences.OnSharedPreferenceChangeListener inListener) {
		SharedPreferences preferences = getPreferences(inContext);

		// SharedPreferences keeps listeners only weakly, so the caller must hold its own reference
		// or callbacks stop.
		preferences.registerOnSharedPreferenceChangeListener(inListener);
	}

	/**
	 * Unregister an OnSharedPreferenceChangeListener from the picture preferences.
	 * 
	 * @param inContext
	 * @param inListener
	 */
	public static final void removeOnPreferencesChangedListener(final Context inContext,
			final SharedPreferences.OnSharedPreferenceChangeListener inListener) {
		SharedPreferences preferences = getPreferences(inContext);

		preferences.unregisterOnSharedPreferenceChangeListener(inListener);
	}

}

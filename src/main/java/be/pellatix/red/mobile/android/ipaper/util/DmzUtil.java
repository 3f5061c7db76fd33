package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import mobi.zennotix.android.common.utils.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DmzUtil {

	private static final String TAG = "DmzUtil";

	private static final String R_PREFIX = "R_";

	private DmzUtil() {
	}

	/**
	 * 
	 * set all String resources in R.string to value downloaded in
	 * helpVersionUrl. Save those values to the SharedPreferences of the app
	 * for reuse later on if the help version hasn't changed
	 */
	public static void downloadDmzResources(Context ctx, String helpVersionUrl, String helpVersion, Integer appVersion) {

		// A null appVersion or one that differs from the stored one always refetches, because
		// stored strings are reused only for the app version that saved them.
		if (appVersionChanged(ctx, appVersion)) {
			// app upgraded or no app version stored yet
			saveTextResources(ctx, helpVersionUrl, helpVersion);
		} else {
			// With the same app version, a fetch happens only when both helpVersion and the URL
			// are non-empty and helpVersion differs from the stored one.
			if (storeNewDmzResources(ctx, helpVersion, helpVersionUrl)) {
				saveTextResources(ctx, helpVersionUrl, helpVersion);
			} // else no need to download dmz resources
		}
	}

	private static void saveTextResources(Context ctx, String helpVersionUrl, String helpVersion) {
		SharedPreferences.Editor edit = null;
		try {
			XmlPullParser parser = PullParserUtil.getUrlStreamParser(helpVersionUrl);

			RString rString = RString.getInstance();

			// Old "R_" keys are only queued for removal here and vanish at the commit, so strings
			// missing from the new file are dropped with them.
			edit = getClearedEditor(ctx);

			while (PullParserUtil.goTo(parser, "string", null)) {
				String resourceName = parser.getAttributeValue(null, "name");

				try {
					// The R.string field's int value becomes the key, e.g. ID 2131099700 is stored
					// under "R_2131099700"; names with no matching field are logged and skipped.
					Field field = R.string.class.getField(resourceName);
					int resourceId = getResourceId(field);

					String value = getCleanValue(PullParserUtil.nextText(parser));

					rString.update(resourceId, value);
					edit.putString(getPrefKey(resourceId), value);

				} catch (NoSuchFieldException e) {
					Log.e(TAG, "Field " + resourceName + " does not exist");
				} catch (IllegalAccessException e) {
					Log.e(TAG, "IllegalAccessException, while accessing field " + resourceName, e);
				}
			}

			// The versions are written only after the whole file parsed; on an exception the
			// partial strings are still committed, but the old versions remain, so the next call
			// fetches again.
			if (PaperApp.version != null) {
				Preferences.APP_VERSION_WHEN_STORED_DMZ_RES.setValue(edit, PaperApp.version);
			}
			Preferences.HELP_VERSION.setValue(edit, helpVersion);
		} catch (RuntimeException e) {
			// whatever was read so far is still committed below
		} catch (IOException e) {
			// whatever was read so far is still committed below
		} catch (XmlPullParserException e) {
			// whatever was read so far is still committed below
		} finally {
			// edit is null when opening the parser failed, and then the stored strings stay
			// untouched.
			if (edit != null) {
				edit.commit();
			}
		}
	}

	/**
	 * Nothing is removed until the caller commits the returned editor.
	 */
	protected static SharedPreferences.Editor getClearedEditor(Context ctx) {
		SharedPreferences pref = Preferences.getPreferences(ctx);
		Set<String> oldKeysToDelete = getStoredRKeys(pref);
		SharedPreferences.Editor edit = pref.edit();
		for (String key : oldKeysToDelete) {
			edit.remove(key);
		}
		return edit;
	}

	protected static Set<String> getStoredRKeys(SharedPreferences pref) {
		Set<String> keys = new HashSet<String>();

		for (String key : pref.getAll().keySet()) {
			if (key != null && key.startsWith(R_PREFIX)) {
				keys.add(key);
			}
		}
		return keys;
	}

	/**
	 * Turns \' into ' and a literal backslash-n into a newline; null stays null.
	 */
	protected static String getCleanValue(String value) {
		return value != null ? value.replace("\\'", "'").replace("\\n", "\n") : null;
	}

	/**
	 * load all values (in the R.string class) that are present in the
	 * SharedPreferences for the key pattern "R_" + StringId. If the app
	 * version changed or no help version was defined locally, nothing gets
	 * loaded into the RString object
	 */
	public static void loadDmzResourcesFromPrefs(Context ctx, Integer appVersion) {
		// Loads only when the strings were stored under the current app version and a help version
		// was saved.
		if (getDmzResourcesStoredInPrefs(ctx, appVersion)) {
			Field[] fields = R.string.class.getFields();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			RString res = RString.getInstance();
			for (Field field : fields) {
				try {
					int id = getResourceId(field);
					// Every R.string field is visited; a field with no stored value is passed
					// null.
					res.update(id, pref.getString(getPrefKey(id), null));
				} catch (IllegalAccessException e) {
					Log.e(TAG, "Could not load resource " + field.getName(), e);
				}
			}
		}
	}

	protected static boolean storeNewDmzResources(Context ctx, String helpVersion, String helpVersionUrl) {
		if (!TextUtils.isEmpty(helpVersion) && !TextUtils.isEmpty(helpVersionUrl)) {
			String oldVersionId = Preferences.HELP_VERSION.getValueAsString(ctx);

			// A null stored version, meaning nothing was ever fetched, counts as changed.
			if ((oldVersionId == null || !oldVersionId.equals(helpVersion))) {
				return true;
			}
		}
		return false;
	}

	protected static boolean getDmzResourcesStoredInPrefs(Context ctx, Integer appVersion) {
		return !appVersionChanged(ctx, appVersion)
				&& !TextUtils.isEmpty(Preferences.HELP_VERSION.getValueAsString(ctx));
	}

	protected static boolean appVersionChanged(Context ctx, Integer appVersion){
		return appVersion == null
				|| Preferences.APP_VERSION_WHEN_STORED_DMZ_RES.getValueAsInt(ctx) != appVersion;
	}

	private static int getResourceId(Field field) throws IllegalAccessException {
		return field.getInt(null);
	}

	protected static String getPrefKey(int id) {
		return R_PREFIX + id;
	}

	public static String getParams(Context context, String email) {
		return getParams(context, true, email);
	}

	public static String getParams(Context context) {
		return getParams(context, false, null);
	}

	/**
	 * Example with includeDevice true and no email:
	 * "?device=ANDROID&osVersion=4.4&appVersion=12&udid=<id>&uaid=<id>"; the email part appears
	 * only when email is non-empty.
	 */
	private static String getParams(Context context, boolean includeDevice, String email) {

		StringBuilder url = new StringBuilder();
		url.append("?");
		if (includeDevice) {
			url.append("device=");
			url.append(getDeviceString());
			url.append("&");
		}

		url.append("osVersion=");
		url.append(Build.VERSION.RELEASE);
		url.append("&appVersion=");
		url.append(PaperApp.version);
		if (StringUtils.isNotEmpty(email)) {
			url.append("&email=");
			url.append(Uri.encode(email));
		}

		url.append("&udid=");
		url.append(getDeviceId(context));
		url.append("&uaid=");
		url.append(getRandomId(context));
		return url.toString();
	}

	private static String getDeviceString() {
		return "ANDROID";
	}

	private static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * synchronized so that two concurrent first calls cannot generate and store two different IDs;
	 * after the first store the same ID is always returned.
	 */
	private static synchronized String getRandomId(Context ctx) {
		String randomId = Preferences.RANDOM_ID.getValueAsString(ctx);
		if (TextUtils.isEmpty(randomId)) {
			randomId = RandomIDUtil.generateRandomID();
			Preferences.RANDOM_ID.setValue(ctx, randomId);
		}
		return randomId;
	}
}

package mobi.zennotix.android.common.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * This class contains utils methods allowing you to manage and retrieve some hardware information.
 */
public final class DeviceUtils {

	// Tablet status
	private static int isTablet = -1;

	/**
	 * A private constructor to avoid instantiation.
	 */
	private DeviceUtils() {
		// utility class
	}

	/**
	 * Get the screen size of the device's screen.<br>
	 * Compatible with all devices, uses the deprecated display methods below android SDK 13.
	 *
	 * @param inContext Current Context.
     * @return Point Screen size Object
     */
    @SuppressLint("NewApi")
	public static Point getScreenSize(final Context inContext) {
		Point size = new Point();
		WindowManager wm = (WindowManager) inContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// getSize exists from API 13. Older devices use the deprecated width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			// Deprecated method
			//noinspection deprecation
			size.x = display.getWidth();
			//noinspection deprecation
			size.y = display.getHeight();
		}

        return size;
    }

	/**
	 * Get the width of the device's screen.
	 *
	 * @param inContext Current Context.
	 */
	public static int getScreenWidth(final Context inContext) {
		// A null context gives 0 instead of throwing.
		return inContext == null ? 0 : DeviceUtils.getScreenSize(inContext).x;
	}

	/**
	 * Get the height of the device's screen.
	 *
	 * @param inContext Current Context.
	 */
	public static int getScreenHeight(final Context inContext) {
		return inContext == null ? 0 : DeviceUtils.getScreenSize(inContext).y;
	}

	/**
	 * Get the height of the action bar.
	 *
	 * @param inContext Current Context.
	 */
	public static int getActionBarHeight(final Context inContext) {
		int actionBarHeight = 0;
		if (inContext != null) {
			TypedValue tv = new TypedValue();
			// Gives 0 when the theme defines no action bar size. The resolved dimension is
			// converted to pixels with the current display metrics.
			if (inContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, inContext.getResources().getDisplayMetrics());
			}
		}
		return actionBarHeight;
	}

	/**
	 * Get the height of the status bar.
	 *
	 * @param inContext Current Context.
	 */
	public static int getStatusBarHeight(final Context inContext) {
		int statusBarHeight = 0;
		if (inContext != null) {
			Resources resources = inContext.getResources();
			// getIdentifier returns 0 when the resource is absent, and then the height stays 0.
			int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = resources.getDimensionPixelSize(resourceId);
			}
		}
		return statusBarHeight;
	}

	/**
	 * Get the height of the navigation bar (optional system bar).
	 *
	 * @param inContext Current Context.
	 */
	public static int getNavigationBarHeight(final Context inContext) {
		int navigationBarHeight = 0;
		if (inContext != null) {
			Resources resources = inContext.getResources();
			// Gives 0 when the platform defines no navigation bar dimension.
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				navigationBarHeight = resources.getDimensionPixelSize(resourceId);
			}
		}
		return navigationBarHeight;
	}

	/**
     * Returns the ANDROID_ID of the device.
     *
     * @param inContext Current Context.
     */
    public static String getUniqueDeviceId(final Context inContext) {
		// Requires a non-null context, unlike the screen-size helpers.
		ContentResolver cr = inContext.getContentResolver();
		return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    }

	/**
	 * Returns a random id generated once per installation and stored in the
	 * shared preferences. A new one is created if the stored id is missing.
	 *
	 * @param inContext Current Context.
	 */
	@SuppressLint("InlinedApi")
	public static String getUniqueInstallId(final Context inContext) {
		String installIdKey = "install_id";
		String installIdPrefs = "unique_install_id";
		// 0 is private mode. From API 13, multi-process mode makes other processes re-read the
		// file.
		int mode = Context.MODE_PRIVATE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			mode = Context.MODE_MULTI_PROCESS;
		}
		SharedPreferences prefs = inContext.getSharedPreferences(installIdPrefs, mode);
		String installID = prefs.getString(installIdKey, null);
		// Missing or empty values both produce a new random id, which is then saved.
		if (TextUtils.isEmpty(installID)) {
			installID = UUID.randomUUID().toString();
			prefs.edit().putString(installIdKey, installID).apply();
		}
		return installID;
	}

	/**
	 * Get current screen layout type (small, normal, large, extra large).
	 *
	 * @param context context
	 * @return screen layout type
     */
	public static ScreenLayoutType getScreenLayoutType(final Context context) {
		// Only the size bits under SCREENLAYOUT_SIZE_MASK are compared. Other bits, such as long
		// or round, are ignored.
		int screenLayout = context.getResources().getConfiguration().screenLayout;

		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			return ScreenLayoutType.SMALL;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			return ScreenLayoutType.NORMAL;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return ScreenLayoutType.LARGE;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return ScreenLayoutType.XLARGE;
		} else {
			return ScreenLayoutType.UNKNOWN;
		}
	}

	/**
	 * Get DPI type of current device
	 *
	 * @param context context
     * @return type
     */
	public static DPIType getDPIType(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		// Each bucket takes densities up to its threshold. Example: 420 dpi is above XHIGH (320)
		// and at most XXHIGH (480), so it is XXHDPI.
		if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
			return DPIType.LDPI;
		} else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return DPIType.MDPI;
		} else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
			return DPIType.HDPI;
		} else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
			return DPIType.XHDPI;
		} else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
			return DPIType.XXHDPI;
		} else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XXXHIGH) {
			return DPIType.XXXHDPI;
		}

		// Densities above XXXHIGH also map to XXXHDPI, so UNKNOWN is never returned.
		return DPIType.XXXHDPI;
	}

	/**
	 * Clears the permanent hardware menu key flag through reflection.
	 *
	 * <p><strong>NOTE :</strong> This relies on a private framework field. Use with precaution.</p>
	 *
	 * @param pContext Context
     */
	public static void disableHardwareMenuButton(final Context pContext) {
		try {
			ViewConfiguration config = ViewConfiguration.get(pContext);
			// The private field is looked up by name. If it is absent or inaccessible, the
			// exception is swallowed and nothing changes.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField(
					"sHasPermanentMenuKey"
			);
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Check if the current device is a tablet or not.
	 *
	 * <p><strong>NOTE :</strong> on android SDK 11 and 12 (Honeycomb), the device is always
	 * considered a tablet</p>
	 *
	 * @param pContext Context
     * @return Tablet: true
     */
    @SuppressLint("NewApi")
	public static boolean isTablet(final Context pContext) {
		// The result is cached for the process lifetime after the first call. Later contexts are
		// ignored.
		if (DeviceUtils.isTablet < 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				// A smallest width of 600dp or more counts as a tablet, whatever the orientation.
				if (pContext.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
					DeviceUtils.isTablet = 1;
				} else {
					DeviceUtils.isTablet = 0;
				}
			} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)) {
				DeviceUtils.isTablet = 1;
			} else {
				DeviceUtils.isTablet = 0;
			}
		}
		return (DeviceUtils.isTablet == 1);
	}

	/**
	 * Used info from screen layout flags.
	 */
	public enum ScreenLayoutType {
		SMALL,
		NORMAL,
		LARGE,
		XLARGE,
		/**
		 * Returned when the size bits match none of the known sizes.
		 */
		UNKNOWN
	}

	/**
	 * List of all possible Android DPI.
	 */
	public enum DPIType {
		LDPI,
		MDPI,
		HDPI,
		XHDPI,
		XXHDPI,
		XXXHDPI,
		/**
		 * Not returned by getDPIType.
		 */
		UNKNOWN
	}
}

package mobi.zennotix.android.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * VersionUtils.
 */
public final class VersionUtils {

    private static final String TAG = VersionUtils.class.getSimpleName();

    private VersionUtils() {
        // Not used
    }

    /**
     * @param inContext the context
     * @return the app version code, returns -1 on failure
     */
    public static int getAppVersionCode(@NonNull Context inContext) {
        // Uses the package of the running app, via its application context.
        return getAppVersionCode(inContext, inContext.getApplicationContext().getPackageName());
    }

    /**
     * @param inContext the context
     * @param applicationID the application ID
     * @return the app version code, returns -1 on failure
     */
    public static int getAppVersionCode(@NonNull Context inContext, @NonNull String applicationID) {
        try {
            // Flag 0 asks for no extra package details. NameNotFoundException only arises for an
            // application ID that is not installed.
            PackageInfo pInfo = inContext.getPackageManager().getPackageInfo(applicationID, 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersionCode error: " + e.getMessage(), e);
            // -1 is the failure value callers must check for.
            return -1;
        }
    }

    /**
     * @param inContext the context
     * @return the app version name, returns null on failure
     */
    @Nullable
    public static String getAppVersionName(@NonNull Context inContext) {
        return getAppVersionName(inContext, inContext.getApplicationContext().getPackageName());
    }

    /**
     * @param inContext the context
     * @param applicationID the application ID
     * @return the app version name, returns null on failure
     */
    @Nullable
    public static String getAppVersionName(@NonNull Context inContext, @NonNull String applicationID) {
        try {
            PackageInfo pInfo = inContext.getPackageManager().getPackageInfo(applicationID, 0);
            // This can also be null when the package declares no version name, so null does not
            // always mean failure.
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersionName error: " + e.getMessage(), e);
            return null;
        }
    }
}

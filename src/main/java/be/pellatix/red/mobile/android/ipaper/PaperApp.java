/*
 * Sets up app-wide state when the process starts and exposes it through static fields and helpers.
 * Unless isUnitTest returns true, onCreate starts crash reporting and billing setup, migrates a
 * caps user when a subscription user is stored, reads package data, loads stored resources, picks
 * the locale, creates the storage and paper services, opens an analytics tracker, requests the
 * advertising id and, if the preference is on, schedules the daily background download. Billing
 * setup reports back through onIabSetupFinished, and the advertising id through onGetAdvertisingId
 * or onGetAdvertisingIdFailed; these write into a static field and preferences. The network and
 * storage helpers read the static activity field, so it must be set before they are called.
 */
package be.pellatix.red.mobile.android.ipaper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.backgroundfetch.PaperDownloaderReceiver;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.service.AssetStorageService;
import be.pellatix.red.mobile.android.ipaper.service.Facade;
import be.pellatix.red.mobile.android.ipaper.service.PaperService;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.DmzUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadProgressUtil;
import be.pellatix.red.mobile.android.ipaper.util.FileLog;
import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.ScreenUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsMissingDependencyException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.Set;

import mobi.zennotix.pellatix.common.tasks.GetAdvertisingIdTask;

import net.pellatix.android.iab.IabHelper;
import net.pellatix.android.iab.IabResult;

public class PaperApp extends Application implements IabHelper.OnIabSetupFinishedListener,
        GetAdvertisingIdTask.GetAdvertisingIdListener {
    private static final String TAG = "PaperApp";

    /**
     * Not assigned in this class; getNetworkInfo and checkExternalStorageAvailable both
     * dereference it, so it must be non-null before either runs.
     */
    public static Activity activity = null;
    public static PaperService paperService = null;
    public static AssetStorageService assetStorageService = null;
    public static Long currentPaperId = null;
    private static Tracker tracker = null;
    public static Set<Long> availablePaperDmzIds = null;


    /**
     * Starts true and is overwritten by each checkExternalStorageAvailable call.
     */
    public static boolean externalStorageAvailable = true;
    public static boolean isGalaxyNote = false;
    public static String versionName = null;
    public static String appName = null;
    public static Integer version = null;
    public static Locale locale = null;
    public static String zoneCode = null;

    public static int nrOfSwipes = 0;
    public static boolean largeUpdateVisibleDialog = false;
    public static boolean newVersionAvailable = false;
    public static boolean largeUpdateAvailable = false;
    public static boolean versionDeprecated = false;
    public static String lastUsedInvalidVoucherCode = null;

    public static boolean startupException = false;

    public static boolean configurationChanged = false;

    /**
     * Set to true by BackgroundFetchManager when a newest paper id arrives, and set back to false
     * in its downloadComplete.
     */
    public static boolean backgroundFetchStarted = false;

    // for IAP
    private static IabHelper iabHelper = null;
    public static Boolean inAppPurchaseSupported = null; // true when in-app purchase is supported by phone + google store
    public static boolean appWasAlreadyLaunched = false;
    public static boolean launchedFromHome = true;
    /**
     * Lazily filled caches: isTablet is computed once per process, and isInLandscape keeps the
     * last orientation ScreenUtil could determine.
     */
    private static Boolean isTablet = null;
    private static Boolean isInLandscape = null;

    /**
     * Returns true if the device is in landscape UI mode; false while no orientation is known.
     */
    public static boolean isInLandscapeMode(Activity activity) {
        Boolean isLand = ScreenUtil.isInLandscapeMode(activity);
        if (isLand != null) {
            // keep the last known orientation when it can't be determined
            isInLandscape = isLand;
        }
        return isInLandscape != null && isInLandscape;
    }

    /**
     * Computes the size class on the first call and caches it for the life of the process, so
     * later calls ignore the activity passed in. LARGE and XLARGE layouts count as tablets; SMALL
     * and NORMAL do not.
     */
    public static boolean isTablet(Activity activity) {
        if (isTablet == null) {
            final int screenSize = getScreenSize(activity);
            isTablet = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        return isTablet;
    }

    /**
     * Gets the screen size of the given context. See {@link Configuration#SCREENLAYOUT_SIZE_MASK}.
     */
    private static int getScreenSize(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the other flags packed into
        // the same int, so the result can be compared directly with the SCREENLAYOUT_SIZE_
        // constants.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Checks if device is connected to internet.
     */
    public static boolean isOnline() {
        NetworkInfo networkInfo = getNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Checks if device is connected to internet using a fast connection.
     */
    public static boolean isOnlineFast() {
        NetworkInfo networkInfo = getNetworkInfo();

        // Being connected is not enough here: on a connected mobile network this returns false
        // while isOnline returns true.
        return networkInfo != null && networkInfo.isConnected() &&
                (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                        networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    private static NetworkInfo getNetworkInfo() {
        // Gets the service through the static activity, so that field must be set. The returned
        // NetworkInfo is null when no network is active, and both callers treat null as offline.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * A subclass returning true makes onCreate skip everything after super.onCreate, which leaves
     * every static service and cache at its default.
     */
    protected boolean isUnitTest() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!isUnitTest()) {

            try {
                Fabric.with(this, new Crashlytics());
            } catch (CrashlyticsMissingDependencyException missingDependency) {
                // do nothing. This will happen while using a flavor that doesn't use the Crashlytics kit.
            }

            // set up in app purchases
            String base64EncodedPublicKey = this.getString(R.string.inAppPurchasePublicKey);
            iabHelper = new IabHelper(this, base64EncodedPublicKey);
            iabHelper.enableDebugLogging(false);
            // Setup finishes asynchronously; until onIabSetupFinished runs, inAppPurchaseSupported
            // stays null.
            iabHelper.startSetup(this);

            // Get old+current caps user if we have one and migrate it the template service
            if (StringUtils.isNotEmpty(Preferences.SUBSCRIPTION_USER.getValueAsString(this))) {
                Facade.startMigrateCapsUserIntent(this);
            }

            // These three reads must come before the next calls: DmzUtil receives version, and
            // startNewTrackerSession reads appName and version from these statics.
            version = getAppVersion();
            versionName = getAppVersionName();
            appName = getAppName();

            DmzUtil.loadDmzResourcesFromPrefs(this, version);

            // getLocale can also replace the JVM default locale.
            locale = getLocale();
            zoneCode = Preferences.EDITION.getValueAsString(this);
            assetStorageService = AssetStorageService.getInstance(this);
            paperService = PaperService.getInstance(this);

            // google analytics
            PaperApp.startNewTrackerSession(this);

            TrackingUtil.init(this);
            // This object is passed as the listener, so the result arrives in onGetAdvertisingId
            // or onGetAdvertisingIdFailed.
            new GetAdvertisingIdTask(this, this).execute();

            // Exact, case-sensitive comparison against a fixed list of eight Build.MODEL values.
            isGalaxyNote = Build.MODEL.equals("GT-N8000") || Build.MODEL.equals("GT-N8010")
                    || Build.MODEL.equals("GT-N8020") || Build.MODEL.equals("GT-N5100")
                    || Build.MODEL.equals("GT-N5120") || Build.MODEL.equals("SM-P601") || Build.MODEL.equals("SM-P600")
                    || Build.MODEL.equals("SM-P605");

            // detect if asynctasks are supported on this OS
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
            }

            // Each launch with the preference on schedules the alarm again. registerDownloader
            // cancels any pending alarm first, so repeated launches still leave a single alarm.
            if (Preferences.BACKGROUND_FETCH.getValueAsBoolean(this)) {
                FileLog.appendLog(this, "app opened, register downloader");
                PaperDownloaderReceiver.registerDownloader(this);
            } else {
                FileLog.appendLog(this, "app opened, don't register downloader");
            }

            // when a download starts in background while app opened, display message
            DownloadProgressUtil.registerToastMessage(this);
        }
    }

    /**
     * Keeps the default locale when it already matches the language and country resources.
     * Otherwise it takes the first available locale that matches and makes that the default. For
     * instance, with language "fr", country "CA" and a default of en_US, the scan finds fr_CA,
     * sets it and returns it. With no match, the default is returned unchanged.
     */
    private Locale getLocale() {
        // prefer an available locale matching the configured language and country
        RString res = RString.getInstance();
        final String language = res.get(this, R.string.language);
        final String country = res.get(this, R.string.country);
        if (!matchesLocale(Locale.getDefault(), language, country)) {
            for (Locale locale : Locale.getAvailableLocales()) {
                if (matchesLocale(locale, language, country)) {
                    Locale.setDefault(locale);
                    return locale;
                }
            }
        }
        return Locale.getDefault();
    }

    private static boolean matchesLocale(Locale locale, String language, String country) {
        // Both comparisons ignore case, so a resource value "ca" matches a locale country "CA". A
        // locale with an empty country never matches a non-empty country value.
        return locale.getLanguage().equalsIgnoreCase(language) && locale.getCountry().equalsIgnoreCase(country);
    }

    private static void startNewTrackerSession(Context context) {
        // Replaces any earlier tracker; getTracker returns null until this has run.
        tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.pub_analytics_id));
        // Queued hits are sent every 10 seconds.
        GoogleAnalytics.getInstance(context).setLocalDispatchPeriod(10);
        // appName holds the package name that getAppName reads, not a display label.
        tracker.setAppName(appName);
        tracker.setAppVersion(String.valueOf(PaperApp.version));

    }

    /**
     * Returns null when the package lookup fails instead of throwing; getAppVersion and getAppName
     * below follow the same pattern.
     */
    private String getAppVersionName() {
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    private Integer getAppVersion() {
        Integer versionCode = null;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    private String getAppName() {
        String appName = null;
        try {
            appName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appName;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static boolean checkExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts as available. A read-only mount or a removed card sets the
        // flag to false and shows the no-storage dialog on the static activity.
        String state = Environment.getExternalStorageState();
        externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (!externalStorageAvailable) {
            // cannot save content
            DialogUtil.showDialog(activity, Dialogs.NO_EXTERNAL_STORAGE);
        }

        return externalStorageAvailable;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // Moves the flag from null to true or false, so null means setup has not reported yet.
        inAppPurchaseSupported = result.isSuccess();
    }

    public static IabHelper getIabHelper() {
        return iabHelper;
    }

    public static ServiceConnection refreshHomeXmlServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onGetAdvertisingId(String advertisingId, String hashedAdvertisingId) {
        Preferences.ADVERTISING_ID.setValue(this, advertisingId);
        Preferences.HASHED_ADVERTISING_ID.setValue(this, hashedAdvertisingId);
    }

    @Override
    public void onGetAdvertisingIdFailed() {
        // A failed lookup overwrites previously stored ids with empty strings.
        Preferences.ADVERTISING_ID.setValue(this, "");
        Preferences.HASHED_ADVERTISING_ID.setValue(this, "");
    }
}

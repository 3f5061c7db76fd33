package be.pellatix.red.mobile.android.ipaper.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.ui.SplashScreenActivity;
import be.pellatix.red.mobile.android.ipaper.util.DateUtil;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadProgressUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadQueueUtil;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Refreshes the home XML on a background schedule while bound, and decides at bind time whether
 * the splash screen can be skipped.
 */
public class RefreshHomeXmlService extends Service {

    /**
     * 30 minutes (1,800,000 ms), used both as the refresh period and as the freshness window.
     */
    private static final long DELAY_IN_MS = 1000 * 60 * 30;
    private static final int CORE_POOL_SIZE = 1;
    private static final int NO_DELAY = 0;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture scheduledFuture;
    /**
     * Static so it outlives service instances in the same process. Stays UNKNOWN_LONG until a
     * refresh is first started.
     */
    private static volatile long lastRefreshTimeInMs = Constants.UNKNOWN_LONG;

    @Override
    public IBinder onBind(Intent intent) {
        // The null check keeps each instance to one schedule across repeated binds. No binder is
        // returned.
        if (scheduledFuture == null) {
            // make sure the service is not restarted due to a configuration change
            if( !PaperApp.configurationChanged ){
                // pick up a new kiosk
                if( DateUtil.isTimeBetweenInterval( lastRefreshTimeInMs, DELAY_IN_MS) &&
                        !Preferences.IS_FIRST_STARTUP.getValueAsBoolean( this ) && PaperApp.appWasAlreadyLaunched) {
                    // kiosk is up-to-date so no need to refresh yet, just stop the splashscreenactivity
                    if( activityIsSplashScreenActivity(PaperApp.activity) ){
                        SplashScreenActivity splashScreenActivity = (SplashScreenActivity)PaperApp.activity;

                        if( splashScreenActivity.isDeeplinkStart() ){
                            splashScreenActivity.startKioskDetail();
                        }
                        else {
                            PaperApp.activity.finish();
                        }
                    }

                    startSchedulerWithDelay();
                } else if (DownloadQueueUtil.isDownloading()) {
                    // we are downloading so start kiosk detail with magazine when it is downloaded
                    startSchedulerWithDelay();
                    startKioskDetailWhenSplashHasBeenVisibleLongEnough();
                }
                else {
                    startScheduler();
                }
            }
            else {
                // A bind caused by a configuration change only consumes the flag.
                PaperApp.configurationChanged = false;
            }
        }
        return null;
    }

    private void startSchedulerWithDelay(){
        // Waits out the rest of the window. A refresh 10 minutes ago gives 1,800,000 − 600,000 =
        // 1,200,000 ms. A negative result makes the executor run the first refresh at once.
        long millisecondsUntilRefresh = DELAY_IN_MS - DateUtil.getTimeSinceOlderTime( lastRefreshTimeInMs);
        scheduleRefreshHomeXml( millisecondsUntilRefresh, false);
    }

    @Override
    public void onDestroy() {
        // make sure the service is not destroyed due to a configuration change
        if( !PaperApp.configurationChanged ) {
            if (scheduledFuture != null) {
                // Passing true interrupts a refresh that is in progress. The executor is shut down
                // so that its thread ends too.
                scheduledFuture.cancel(true);
                scheduledFuture = null;
                scheduler.shutdownNow();
            }
            DownloadProgressUtil.resetAllCompleteListeners();
            super.onDestroy();
        }
    }

    private void startScheduler() {
        scheduleRefreshHomeXml( NO_DELAY, true);
        // Old papers are deleted only on the immediate-start path.
        Facade.deleteOldPapers( this );
    }

    private void scheduleRefreshHomeXml( long delay, boolean isFirstRun) {
        // Each call creates its own single-thread executor, kept with its future until onDestroy.
        scheduler = Executors.newScheduledThreadPool(CORE_POOL_SIZE);
        scheduledFuture = scheduler.scheduleAtFixedRate(new RefreshHomeXmlTask( this, isFirstRun ), delay, DELAY_IN_MS, TimeUnit.MILLISECONDS);
    }

    private void startKioskDetailWhenSplashHasBeenVisibleLongEnough(){
        // only when the current activity is a splash screen activity, start the kiosk detail with a delay
        if( activityIsSplashScreenActivity(PaperApp.activity) ) {
            ((SplashScreenActivity)PaperApp.activity).startKioskDetailWhenSplashHasBeenVisibleLongEnough();
        }
    }

    private boolean activityIsSplashScreenActivity( Activity activity ){
        return activity != null && activity instanceof SplashScreenActivity;
    }


    private class RefreshHomeXmlTask implements Runnable {

        private boolean isFirstRun = true;
        private final Context context;

        private RefreshHomeXmlTask(Context context, boolean isFirstRun) {
            this.context = context;
            this.isFirstRun = isFirstRun;
        }

        public void run() {

            // From API 23 on the external storage check is skipped
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || PaperApp.checkExternalStorageAvailable()
                    ) {
                if (PaperApp.isOnline()) {
                    // Captured before showSplashOnResume clears isFirstRun, so the download still
                    // sees the original value.
                    boolean wasFirstRun = isFirstRun;

                    showSplashOnResume( false);

                    Facade.startDownloadHomeXmlIntent( context, wasFirstRun);
                    // Records when the download was started, not when it finished.
                    lastRefreshTimeInMs = new Date().getTime();
                } else {
                    boolean isFirstStartup = Preferences.IS_FIRST_STARTUP.getValueAsBoolean( context );
                    // isFirstRun is left set on this path, so the next run still counts as the
                    // first.
                    if( isFirstStartup ){
                        // show error message
                        DialogUtil.showDialog(PaperApp.activity, Dialogs.NO_CONNECTION_AT_FIRST_STARTUP);
                    }
                    else {
                        showSplashOnResume( true);
                    }
                }
            }
        }

        private void showSplashOnResume( boolean noData ){
            // Acts once per task; later runs do nothing here.
            if( isFirstRun ){
                // make sure we show the splashscreenactivity when it is not running
                if( !activityIsSplashScreenActivity( PaperApp.activity ) ) {
                    // isFirstRun is always true at this point, so this equals
                    // appWasAlreadyLaunched.
                    boolean refreshData = PaperApp.appWasAlreadyLaunched && isFirstRun;
                    SplashScreenActivity.start(PaperApp.activity, refreshData, noData );
                }
                else {
                    if( noData ){
                        startKioskDetailWhenSplashHasBeenVisibleLongEnough();
                    }
                }

                isFirstRun = false;
            }
        }
    }
}

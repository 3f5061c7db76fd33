/*
 * Shows a splash ad, then an optional post-splash ad, and then opens the kiosk detail, the archive
 * or a deeplinked issue. Two local receivers feed it, and they are registered only between
 * onResume and onPause: one reports ad display times, the other the id of the newest home paper.
 * Each ad is shown once and schedules a StartPostSplashOrKioskDetail task on adHandler. The splash
 * task moves on to the post-splash if one is known, and the post-splash task calls
 * startKioskDetail. A paper id that arrives while no post-splash is pending either starts the
 * detail at once or redirects the pending splash task; in offline mode the detail starts after a
 * fixed two-second delay instead.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.RequestCodes;
import be.pellatix.red.mobile.android.ipaper.receiver.AdsHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.AdsReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.LocalReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.NewestHomePaperHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.NewestHomePaperReceiver;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseActivity;
import be.pellatix.red.mobile.android.ipaper.util.ActivityUtil;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;
import be.pellatix.red.mobile.android.ipaper.util.BitmapUtil;
import be.pellatix.red.mobile.android.ipaper.util.DeeplinkUtil;
import be.pellatix.red.mobile.android.ipaper.util.ThreadUtil;
import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.io.File;
import java.util.Map;

public final class SplashScreenActivity extends BaseActivity implements AdsHandler, NewestHomePaperHandler {

    private static final String BASE_INTENT = "be.pellatix.red.mobile.android.SplashScreenActivity.";
    /**
     * How long, in milliseconds, the splash stays before the detail starts in offline mode;
     * startKioskDetailWhenSplashHasBeenVisibleLongEnough counts the time already shown against it.
     */
    public static final long MS_VISIBLE_IN_OFFLINE_MODE = 2000;
    /**
     * Intent extra keys written by start and read back in onResume.
     */
    private static final String RESUME_APPLICATION = BASE_INTENT + "RESUME_APPLICATION";
    private static final String OFFLINE_MODE = BASE_INTENT + "OFFLINE_MODE";

    private LocalReceiver[] receivers;
    private boolean resumeApplication;
    /**
     * Set when the splash ad's display time has run out; together with splashAvailable it decides
     * whether the splash still holds back the next step.
     */
    private boolean splashHandled;
    /**
     * These queued flags make each ad shown, tracked and scheduled at most once, even if the
     * receiver reports it again.
     */
    private boolean splashQueued;
    private boolean splashAvailable;
    private boolean postSplashHandled;
    private boolean postSplashQueued;
    /**
     * Display time of the post-splash ad in milliseconds; null until the receiver announces one,
     * and noPostSplashOrHandled reads null as no post-splash.
     */
    private Integer postSplashTime;
    /**
     * Without a deeplink, startKioskDetail opens nothing while this is null;
     * Constants.UNKNOWN_LONG and Constants.ZONE_SELECTION_ID are special values handled there.
     */
    private Long newestPaperId;
    /**
     * The last scheduled ad task, kept so handleNewestHomePaper can switch it to start the detail.
     */
    private StartPostSplashOrKioskDetail startPostSplashOrKioskDetailTask;
    private final Handler adHandler = new Handler();
    private TimerUtil.Timer timer;

    /**
     * A fresh start clears activities above an existing splash with FLAG_ACTIVITY_CLEAR_TOP; a
     * resume keeps the back stack, and onBackPressed then ignores back.
     */
    public static void start(Context context, boolean resumeApplication, boolean offlineMode) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.putExtra(RESUME_APPLICATION, resumeApplication);
        intent.putExtra(OFFLINE_MODE, offlineMode);
        if (!resumeApplication) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen_activity);
        // Global flags are reset on each creation, so a deprecated state from an earlier run does
        // not keep blocking startKioskDetail.
        PaperApp.externalStorageAvailable = true;
        PaperApp.versionDeprecated = false;
        // Both receivers call back into this activity through the AdsHandler and
        // NewestHomePaperHandler methods below.
        receivers = new LocalReceiver[]{new AdsReceiver(this), new NewestHomePaperReceiver(this)};
        ActivityUtil.setGradientBackground(findViewById(R.id.splash_screen_container), this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        PaperApp.launchedFromHome = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        resumeApplication = intent.getBooleanExtra(RESUME_APPLICATION, false);
        // The timer restarts on every resume; its elapsed time is what
        // startKioskDetailWhenSplashHasBeenVisibleLongEnough subtracts from the two-second
        // minimum.
        timer = TimerUtil.start();
        LocalReceiver.register(this, receivers);
        // Starts from the paper service's current newest id; the receiver may replace it later
        // through handleNewestHomePaper.
        newestPaperId = PaperApp.paperService.getNewestPaperIdIfDownloadedFirstPageOfBooks();
        if (intent.getBooleanExtra(OFFLINE_MODE, false)) {
            startKioskDetailDelayed(MS_VISIBLE_IN_OFFLINE_MODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ZoneActivity sets DO_FINISH when no edition is stored after its back press, so the
        // splash closes as well.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.ZONE_RESULT
                && data.getBooleanExtra(ZoneActivity.DO_FINISH, false)) {
            finish();
        }
    }

    public void startKioskDetailWhenSplashHasBeenVisibleLongEnough() {
        // E.g. after 1500 ms shown the wait is 500 ms; after 2500 ms the delay is -500 and the
        // detail starts at once.
        startKioskDetailDelayed(MS_VISIBLE_IN_OFFLINE_MODE - timer.getElapsedMs());
    }

    private void startKioskDetailDelayed(final long delay) {
        if (delay > 0) {
            // A plain thread sleeps out the delay, so startKioskDetail then runs off the UI
            // thread; the else branch runs it on the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ThreadUtil.sleepSilently(delay);
                    startKioskDetail();
                }
            }).start();
        } else {
            startKioskDetail();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while resuming; only a fresh start lets it close the splash.
        if (!resumeApplication) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PaperApp.launchedFromHome = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalReceiver.unregister(this, receivers);
    }

    /**
     * An ad's display time still running when the splash is left ends with it.
     */
    @Override
    protected void onDestroy() {
        adHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation, a post-splash that is due but not yet finished gets the image for the
        // new orientation; its pending task and timing stay unchanged.
        if (noSplashOrHandled()) {
            if (postSplashTime != null && !postSplashHandled) {
                File postSplashFile = AssetUtil.getPostSplashAd(this, PaperApp.isInLandscapeMode(this));
                setAdImage(R.id.post_splash_ad, postSplashFile);
            }
        }
    }

    @Override
    public void handleNewestHomePaper(long paperId) {
        newestPaperId = paperId;
        // Acts only when no post-splash is pending; otherwise the post-splash task starts the
        // detail with this new id when it ends.
        if (noPostSplashOrHandled()) {
            if (noSplashOrHandled()) {
                startKioskDetail();
            } else if (startPostSplashOrKioskDetailTask != null) {
                startPostSplashOrKioskDetailTask.setStartDetail(true);
            }
        }
    }

    private boolean noPostSplashOrHandled() {
        return postSplashTime == null || postSplashHandled;
    }

    @Override
    public void handleSplashAvailable(int time) {
        splashAvailable = true;
        showSplash(time);
    }

    @Override
    public void handlePostSplashAvailable(int time) {
        postSplashTime = time;
        if (noSplashOrHandled()) {
            showPostSplash();
        }
    }

    private boolean noSplashOrHandled() {
        // True when no splash ad was announced or its time has run out; e.g. before any ad
        // callback it is true, so a paper id starts the detail immediately.
        return !splashAvailable || splashHandled;
    }

    private void showSplash(int time) {
        if (!splashQueued) {
            File splashFile = AssetUtil.getSplashAd(this);
            showAd(R.id.splash_ad, time, splashFile, false);
            TrackingUtil.trackAds("Splash impression", PaperApp.isInLandscapeMode(this));
            splashQueued = true;
        }
    }

    private void showPostSplash() {
        if (!postSplashQueued) {
            File postSplashFile = AssetUtil.getPostSplashAd(this, PaperApp.isInLandscapeMode(this));
            // The post-splash task carries startDetail true, so its end leads to the kiosk detail;
            // logo, header and splash ad are hidden while it shows.
            showAd(R.id.post_splash_ad, postSplashTime, postSplashFile, true);
            viewToGone(R.id.splash_logo);
            viewToGone(R.id.splash_header);
            viewToGone(R.id.splash_ad_container);
            TrackingUtil.trackAds("PostSplash impression", PaperApp.isInLandscapeMode(this));
            postSplashQueued = true;
        }
    }

    /**
     * The delay is in milliseconds. The task is posted to the UI thread's looper and dropped when
     * the splash is destroyed. Each call replaces the task that handleNewestHomePaper can redirect.
     */
    private void showAd(final int viewId, int time, final File file, boolean startDetail) {
        hideLoadingSpinner();
        setAdImage(viewId, file);
        startPostSplashOrKioskDetailTask = new StartPostSplashOrKioskDetail(startDetail);
        adHandler.postDelayed(startPostSplashOrKioskDetailTask, time);
    }

    private void setAdImage(final int viewId, final File file) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing asset leaves the view as it is, while the display countdown still
                // runs.
                if (file != null) {
                    ImageView adView = (ImageView) findViewById(viewId);
                    adView.setVisibility(View.VISIBLE);
                    adView.setImageBitmap(BitmapUtil.decodeBitmapUnscaledForDisplayDimensions(file.getAbsolutePath(), SplashScreenActivity.this));
                }
            }
        });
    }

    /**
     * Runs when an ad's display time ends. With startDetail false it ends the splash phase and
     * shows the post-splash if one is known; with true it restores the logo and opens the detail.
     */
    private class StartPostSplashOrKioskDetail implements Runnable {

        private boolean startDetail;

        private StartPostSplashOrKioskDetail(boolean startDetail) {
            this.startDetail = startDetail;
        }

        public void setStartDetail(boolean startDetail) {
            this.startDetail = startDetail;
        }

        @Override
        public void run() {
            if (startDetail) {
                showLogo();
                // Set before startKioskDetail so that a later handleNewestHomePaper call also goes
                // straight to the detail.
                postSplashHandled = true;
                startKioskDetail();
            } else {
                // If no post-splash is known yet, the flow continues later from
                // handlePostSplashAvailable or handleNewestHomePaper, both of which now see the
                // splash as handled.
                splashHandled = true;
                if (postSplashTime != null) {
                    showPostSplash();
                }
            }
        }

        private void showLogo() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView logoView = (ImageView) findViewById(R.id.splash_logo);
                    View header = findViewById(R.id.splash_header);
                    header.setVisibility(View.VISIBLE);
                    logoView.setVisibility(View.VISIBLE);
                    viewToGone(R.id.post_splash_ad);
                }
            });
        }

    }

    private void viewToGone(final int viewId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(viewId).setVisibility(View.GONE);
            }
        });
    }

    /**
     * onResume overwrites this from the intent extra, so a value set before a resume does not
     * last.
     */
    public void setResumeApplication(boolean resumeApplication) {
        this.resumeApplication = resumeApplication;
    }

    public void startKioskDetail() {
        if (!PaperApp.versionDeprecated) {
            boolean isDeeplinkStart = isDeeplinkStart();
            // A deeplink launch opens its issue through handleDeeplink and stops here; an
            // unparsable link falls through to the normal path, while Constants.ZONE_SELECTION_ID
            // opens nothing from here.
            if ((!isDeeplinkStart || !handleDeeplink()) && !Constants.ZONE_SELECTION_ID.equals(newestPaperId)) {
                // The unknown id opens the archive instead of a detail.
                if (Constants.UNKNOWN_LONG.equals(newestPaperId)) {
                    ArchiveActivity.start(this);
                    finish();
                } else if (newestPaperId != null) {
                    // A pending large update or a startup exception keeps the splash open; a
                    // resume without a deeplink only finishes the splash and opens no new detail.
                    if (!PaperApp.largeUpdateAvailable && !PaperApp.startupException) {
                        if (!resumeApplication || isDeeplinkStart) {
                            KioskDetailsActivity.start(this, newestPaperId, true, isDeeplinkStart);
                        }
                        finish();
                    }
                }
            }
        }
    }

    public Long getNewestPaperId() {
        return newestPaperId;
    }

    public boolean handleDeeplink() {
        // PUB_DATE, VOUCHER and EMAIL are passed on as the parser returned them, so a key absent
        // from the map arrives as null.
        Map<String, String> parsedDeeplink = DeeplinkUtil.parseDeeplink(getIntent().getDataString());
        boolean deeplinkProcessed = false;
        if (parsedDeeplink != null) {
            deeplinkProcessed = true;
            String pubDate = parsedDeeplink.get("PUB_DATE");
            String email = parsedDeeplink.get("EMAIL");
            String voucherCode = parsedDeeplink.get("VOUCHER");
            KioskDetailsActivity.start(this, pubDate, voucherCode, email);
            finish();
        }
        return deeplinkProcessed;
    }

    public boolean isDeeplinkStart() {
        return Intent.ACTION_VIEW.equals(getIntent().getAction());
    }

    private void hideLoadingSpinner() {
        ProgressBar loadingSpinner = (ProgressBar) findViewById(R.id.splash_loading_spinner);
        // The layout may lack the spinner, so a missing view is skipped.
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(View.GONE);
        }
    }
}

/*
 * Checks startup from the launcher: which activity ends on top, what the kiosk shows, and which
 * dialog appears when offline, when a newer app version exists and when this one is deprecated.
 * Each test makes its own host, some with another catalogue file. assertDialog compares the
 * showing alert's message with a string resource and reports the host's description when no dialog
 * shows.
 */
package be.pellatix.red.mobile.android.ipaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SplashScreenActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Start: launcher, splash and its ads, home refresh, kiosk screen of the newest paper. */
@RunWith(FreshAppRunner.class)
public class StartTest {

    private AndroidHost host;

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void launcherLandsOnTheNewestPapersKiosk() throws Exception {
        host = new AndroidHost();
        host.launch(host.launcherIntent());
        KioskDetailsActivity kiosk = host.current(KioskDetailsActivity.class);
        String date = ((TextView) kiosk.findViewById(R.id.kiosk_details_date)).getText().toString();
        // The kiosk's date text ends with today's date in dd/MM/yyyy form.
        assertTrue(date, date.endsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        // The splash ad image was fetched during start.
        assertTrue(host.backend.requests().contains("GET /ads/splash.jpg"));
    }

    @Test
    public void offlineFirstStartSaysSo() throws Exception {
        host = new AndroidHost();
        // Set offline before launch, so the very first start has no connection.
        host.setOnline(false);
        host.launch(host.launcherIntent());
        host.current(SplashScreenActivity.class);
        assertDialog(R.string.no_connection_at_first_start_message);
    }

    @Test
    public void newerVersionIsRemindedOnTheKiosk() throws Exception {
        host = new AndroidHost("src/test/resources/catalogues/new-version.xml");
        host.launch(host.launcherIntent());
        host.current(KioskDetailsActivity.class);
        assertDialog(R.string.update_available_message);
    }

    @Test
    public void deprecatedVersionMustBeUpdated() throws Exception {
        host = new AndroidHost("src/test/resources/catalogues/deprecated-version.xml");
        host.launch(host.launcherIntent());
        assertDialog(R.string.update_required_message);
    }

    private void assertDialog(int message) {
        AlertDialog dialog = (AlertDialog) AndroidHost.dialog();
        // On failure, the message is the host's description of the app's state.
        assertTrue(host.describe(), dialog != null);
        assertEquals(host.app.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void leavingDuringTheSplashAdOpensNothingWhenItsTimeEnds() throws Exception {
        host = new AndroidHost("src/test/resources/catalogues/long-splash.xml");
        // Started with NEW_TASK from the app's context rather than through host.launch, and then
        // waited on by hand.
        host.app.startActivity(host.launcherIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitFor("the splash ad with the newest paper known", () -> host.current() instanceof SplashScreenActivity
                && host.current().findViewById(R.id.splash_ad).getVisibility() == View.VISIBLE
                && ((SplashScreenActivity) host.current()).getNewestPaperId() != null);
        // The point in time after which the test waits: now plus 15000 ms of uptime.
        long adEnd = SystemClock.uptimeMillis() + 15000;
        host.current().onBackPressed();
        host.waitFor("the splash ad's time to end", () -> SystemClock.uptimeMillis() > adEnd);
        host.settle();
        // Once the ad's time has passed, no activity is on top, so leaving the splash screen also
        // cancelled what would have opened next.
        assertNull(host.describe(), host.current());
    }

    @Test
    public void startsOnAScreenWhoseOrientationIsNeitherPortraitNorLandscape() throws Exception {
        // The square qualifier is set before the host builds any activity.
        RuntimeEnvironment.setQualifiers("+square");
        host = new AndroidHost();
        host.launch(host.launcherIntent());
        host.current(KioskDetailsActivity.class);
    }
}

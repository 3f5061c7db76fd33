/*
 * Drives the app through AndroidHost under Robolectric to check its background work: the
 * alarm-driven early-morning paper fetch, how often home is refreshed, the large-update offer,
 * moving stored credentials to tokens, and strings fetched from the backend. Most tests build a
 * fresh host, launch it from the launcher and leave with ArchiveTest.exit. They then inspect the
 * shadow alarm manager, the backend's recorded request lines and the paper list on
 * PaperApp.paperService. A fetch counts as stopped when PaperApp.backgroundFetchStarted is false,
 * no service stays bound and the LocalBroadcastManager holds no receivers.
 */
package be.pellatix.red.mobile.android.ipaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.KioskArchivePaper;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.util.RString;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Background work: early-morning fetch, periodic refresh, large update, migration, downloaded strings. */
@RunWith(FreshAppRunner.class)
public class BackgroundTest {

    /**
     * Each test assigns it, directly or through startAndLeave or offerLargeUpdate, because
     * stopHost dereferences it after every test.
     */
    private AndroidHost host;

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void earlyMorningFetchDownloadsTheNewestPaperAndStops() throws Exception {
        // Leaving the app must already have armed the fetch alarm for 05:30 the next day.
        ShadowAlarmManager alarms = startAndLeave();
        SettingsTest.assertTomorrowAt0530(alarms.peekNextScheduledAlarm().triggerAtTime);
        // Lets the backend's check grant access, so the fetch gets a paper address; the unpaid
        // case is covered in earlyMorningFetchThatFindsNothingToDownloadStops.
        host.answerPaid();
        // At 90 percent the fetch goes ahead; the next test shows that 80 percent without charging
        // does not.
        fireAlarm(alarms, 90);
        host.waitFor("the fetched paper", () -> DownloadState.isDownloaded(paper(0).getDownloadState()));
        host.settle();
        // After the download the fetch must tear itself down: the started flag is cleared, no
        // service connection is left bound, and the support library's private receiver map, read
        // by reflection, is empty.
        assertFalse(PaperApp.backgroundFetchStarted);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers")).isEmpty());
        // The alarm is armed again for the following 05:30 rather than left spent.
        SettingsTest.assertTomorrowAt0530(alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void noFetchOnALowBatteryThatIsNotCharging() throws Exception {
        ShadowAlarmManager alarms = startAndLeave();
        fireAlarm(alarms, 80);
        // Only the launch's home request is recorded, so the skipped fetch made no request, yet
        // its alarm stays scheduled.
        assertEquals(1, homeRefreshes());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void homeIsNotRefreshedAgainWithinThirtyMinutesButIsAtANewStart() throws Exception {
        host = new AndroidHost();
        host.launch(host.launcherIntent());
        host.leaveAndReturn();
        // Returning within the throttle window adds no request, but the restart does, so the count
        // goes from 1 to 2.
        assertEquals(1, homeRefreshes());
        ArchiveTest.restart(host);
        assertEquals(2, homeRefreshes());
    }

    @Test
    public void acceptedLargeUpdateReplacesTheDownloadedPaper() throws Exception {
        long oldId = offerLargeUpdate();
        acceptLargeUpdate();
        // Waits until index 0 is both downloaded and under a different id, meaning the update took
        // the old paper's place.
        host.waitFor("the update downloaded", () -> DownloadState.isDownloaded(paper(0).getDownloadState()) && paper(0).getPaperId() != oldId);
        // Three entries remain after the swap, and the update's XML was fetched from the backend.
        assertEquals(3, PaperApp.paperService.getPapers().size());
        assertTrue(host.backend.requests().contains("GET /paper/1004.xml"));
    }

    @Test
    public void largeUpdateTheCheckRefusesKeepsThePaperAndAsksForPayment() throws Exception {
        long oldId = offerLargeUpdate();
        // Removing the web-service context makes the access check fail once the update is
        // accepted.
        host.backend.httpServer().removeContext("/ipaper-ws/ws/v3/");
        acceptLargeUpdate();
        // The old paper stays in place and downloaded, and the details activity asks for payment
        // instead.
        assertEquals(oldId, (long) paper(0).getPaperId());
        assertTrue(DownloadState.isDownloaded(paper(0).getDownloadState()));
        host.current(KioskDetailsActivity.class);
        assertEquals(host.app.getString(R.string.payment_options), shadowOf((AlertDialog) AndroidHost.dialog()).getTitle());
    }

    @Test
    public void oldSubscriberIsMigratedToTokens() throws Exception {
        host = new AndroidHost();
        // Credentials are stored the old way, then onCreate is called again so start-up sees them.
        Preferences.SUBSCRIPTION_USER.setValue(host.app, "lezer@example.com");
        Preferences.SUBSCRIPTION_PASSWORD.setValue(host.app, "geheim");
        host.app.onCreate();
        host.settle();
        // Migration must leave both tokens filled and erase the user name and password.
        assertFalse(Preferences.ACCESS_TOKEN.getValueAsString(host.app).isEmpty());
        assertFalse(Preferences.REFRESH_TOKEN.getValueAsString(host.app).isEmpty());
        assertEquals("", Preferences.SUBSCRIPTION_USER.getValueAsString(host.app));
        assertEquals("", Preferences.SUBSCRIPTION_PASSWORD.getValueAsString(host.app));
    }

    @Test
    public void downloadedStringIsShownAndKeptAfterARestart() throws Exception {
        host = new AndroidHost();
        host.launch(host.launcherIntent());
        // "Help" in the app's resources, "Hulp" in the stand-in's help strings.
        assertEquals("Hulp", menuTitle(R.id.menu_help));
        ArchiveTest.exit(host);
        // A new process: the strings in memory are gone, the app starts again.
        ReflectionHelpers.setStaticField(RString.class, "instance", null);
        host.app.onCreate();
        host.launch(host.launcherIntent());
        assertEquals("Hulp", menuTitle(R.id.menu_help));
        // The help strings were requested once across both starts, so the second start read them
        // from storage, not the network.
        assertEquals(1, host.backend.requests().stream().filter("GET /help/vacature.xml"::equals).count());
    }

    /** Starts the app from the launcher and leaves it; the alarm manager it set the fetch with. */
    private ShadowAlarmManager startAndLeave() throws Exception {
        host = new AndroidHost();
        host.launch(host.launcherIntent());
        ArchiveTest.exit(host);
        // The shadow of the real AlarmManager, through which the tests read and fire the fetch
        // alarm.
        return shadowOf((AlarmManager) host.app.getSystemService(AlarmManager.class));
    }

    /** The alarm goes off on Wi-Fi with the battery at the given level, not charging. */
    private void fireAlarm(ShadowAlarmManager alarms, int batteryLevel) throws Exception {
        // Sticky, so code that reads ACTION_BATTERY_CHANGED when the alarm fires gets this level;
        // EXTRA_PLUGGED 0 means not plugged in.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Sends the alarm's PendingIntent at once, as if its time had come; settle then lets the
        // resulting work finish.
        alarms.getNextScheduledAlarm().operation.send();
        host.settle();
    }

    /** Today's paper downloaded, then offered under a new id as a large update at the next start. */
    private long offerLargeUpdate() throws Exception {
        host = new AndroidHost();
        host.openNewestPaper();
        ArchiveTest.exit(host);
        // Loaded only after the first run, so the next launch finds today's paper under a new id.
        host.backend.load("src/test/resources/catalogues/large-update.xml");
        host.launch(host.launcherIntent());
        // Read before the dialog is answered, so it is still the old paper's id.
        return paper(0).getPaperId();
    }

    private void acceptLargeUpdate() {
        AlertDialog dialog = (AlertDialog) AndroidHost.dialog();
        // Confirms the dialog is the large-update question before its positive button is pressed.
        assertEquals("Er is een nieuwe versie van de krant van vandaag.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private String menuTitle(int itemId) {
        return ArchiveTest.menuItem(host.current(), itemId).getTitle().toString();
    }

    private long homeRefreshes() {
        return host.backend.requests().stream().filter("GET /home/vacature.xml"::equals).count();
    }

    private KioskArchivePaper paper(int index) {
        return PaperApp.paperService.getPapers().get(index);
    }

    @Test
    public void earlyMorningFetchThatFindsNothingToDownloadStops() throws Exception {
        ShadowAlarmManager alarms = startAndLeave();
        // unpaid: the check gives no paper address
        fireAlarm(alarms, 90);
        assertFetchStopped();
        // the newest paper is listed without its books
        host.backend.load("src/test/resources/catalogues/paper-without-books.xml");
        fireAlarm(alarms, 90);
        // One request from the launch plus one for each of the two fetch attempts.
        assertEquals(3, homeRefreshes());
        assertFetchStopped();
    }

    @Test
    public void homeRefreshThreadEndsWhenTheAppIsLeft() throws Exception {
        // Threads alive beforehand, so only threads started afterwards are judged.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        startAndLeave();
        // Passes once no new thread is parked in a scheduled executor's delay queue, meaning the
        // periodic home refresh was shut down when the app was left.
        host.waitFor("the home refresh's thread ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !earlier.contains(thread) && waitsForAScheduledRun(thread)));
    }

    private void assertFetchStopped() {
        assertFalse(PaperApp.backgroundFetchStarted);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers")).isEmpty());
    }

    /** A thread of a scheduled executor, waiting for its next run. */
    private static boolean waitsForAScheduledRun(Thread thread) {
        // Judged by stack frame class names, because the executor itself is not reachable from the
        // test.
        return Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"));
    }
}

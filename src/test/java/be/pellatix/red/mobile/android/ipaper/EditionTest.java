/*
 * Starts the app with a catalogue that has two editions and checks how the start-up choice and
 * Settings decide which edition the kiosk's payment check names. Each test begins on the start-up
 * ZoneActivity. pick() taps a row of its "zones" list fragment, and openEditionSetting() reaches
 * the same screen through the kiosk menu and Settings. assertTapOnCoverChecksEdition() taps the
 * cover and looks for the check request ending in the edition code. As the tests show, position 0
 * stands for VL and position 1 for BRU, and PaperApp.zoneCode is read directly to see which
 * edition was stored.
 */
package be.pellatix.red.mobile.android.ipaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SettingsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.ZoneActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Edition: with two editions (Vlaanderen, Brussel) the start asks which one to read; Settings
 * changes it. The kiosk's paper check names the edition of the paper on screen.
 */
@RunWith(FreshAppRunner.class)
public class EditionTest {

    private AndroidHost host;

    @Before
    public void startWithTwoEditions() throws Exception {
        // This catalogue replaces the host's default one, giving the start-up choice two editions.
        host = new AndroidHost("stubs/backend/catalogue-two-editions.xml");
        // Launching lands on the edition choice, which every test then drives.
        host.launch(host.launcherIntent());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void startUpChoiceLeadsToTheChosenEditionsKiosk() {
        pick(1);
        assertTapOnCoverChecksEdition("BRU");
    }

    @Test
    public void leavingTheStartUpChoiceWithoutOneClosesTheApp() {
        // Backing out of the choice with nothing picked must leave no current activity, which
        // current() reports as null.
        host.current(ZoneActivity.class).onBackPressed();
        host.settle();
        assertNull(host.describe(), host.current());
    }

    @Test
    public void settingsChangeTheKiosksEdition() {
        pick(1);
        openEditionSetting();
        pick(0);
        // Picking only selects a row; the save button commits it, and leaving Settings returns to
        // the kiosk.
        host.current(ZoneActivity.class).findViewById(R.id.zone_save_button).performClick();
        host.settle();
        host.current(SettingsActivity.class).onBackPressed();
        host.settle();
        assertTapOnCoverChecksEdition("VL");
    }

    @Test
    public void savingOfflineSaysThereIsNoConnection() {
        pick(1);
        openEditionSetting();
        // Taken offline after the setting is open but before saving, so only the save meets the
        // missing connection.
        host.setOnline(false);
        pick(0);
        host.current(ZoneActivity.class).findViewById(R.id.zone_save_button).performClick();
        host.settle();
        AlertDialog dialog = (AlertDialog) AndroidHost.dialog();
        assertTrue(host.describe(), dialog != null);
        assertEquals(host.app.getString(R.string.no_connection_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The failed save must leave the stored edition at BRU.
        assertEquals("BRU", PaperApp.zoneCode);
    }

    /** Taps an edition in the list on screen. */
    private void pick(int position) {
        // The list is found through its fragment tag "zones" in the support fragment manager.
        ListView editions = ((ListFragment) host.current(ZoneActivity.class).getSupportFragmentManager()
                .findFragmentByTag("zones")).getListView();
        // getChildAt counts laid-out rows, which match list positions while the short list shows
        // from its top.
        editions.performItemClick(editions.getChildAt(position), position, editions.getItemIdAtPosition(position));
        host.settle();
    }

    /** From the kiosk's menu, Settings, then Edition. */
    private void openEditionSetting() {
        shadowOf(host.current(KioskDetailsActivity.class)).clickMenuItem(R.id.menu_settings);
        host.settle();
        ListView settings = host.current(SettingsActivity.class).getListView();
        // Matches on the preference key "EDITION", not on the shown title. The loop does not stop
        // at the match, so every row is visited.
        for (int i = 0; i < settings.getCount(); i++) {
            if ("EDITION".equals(((Preference) settings.getItemAtPosition(i)).getKey())) {
                settings.performItemClick(settings.getChildAt(i), i, settings.getItemIdAtPosition(i));
            }
        }
        host.settle();
        // Asserts that the edition choice screen is now on top.
        host.current(ZoneActivity.class);
    }

    private void assertTapOnCoverChecksEdition(String edition) {
        host.current(KioskDetailsActivity.class).findViewById(R.id.book_preview).performClick();
        host.settle();
        List<String> requests = host.backend.requests();
        // The check is for today's paper, 1003, followed by the edition code.
        assertTrue(requests.toString(), requests.contains("POST /ipaper-ws/ws/v3/vacature/paper/1003/" + edition));
    }

    @Test
    public void savingTheStoredEditionAgainClosesTheChoice() {
        pick(1);
        openEditionSetting();
        // Picks the edition already stored (BRU) and saves it again. Settings must be back on top,
        // and the code must remain BRU.
        pick(1);
        host.current(ZoneActivity.class).findViewById(R.id.zone_save_button).performClick();
        host.settle();
        host.current(SettingsActivity.class);
        assertEquals("BRU", PaperApp.zoneCode);
    }
}

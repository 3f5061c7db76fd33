/*
 * Checks the settings screen's effects: the background-fetch alarm, the default download option,
 * the font size, subscription sign-in and sign-out through the web account page, token refresh,
 * the FAQ and help. Most tests start with openSettings, which makes the host, launches the app and
 * opens settings from the archive menu. The token test makes its own host so that it can store
 * preferences and add a handler before launch. Preferences are found by key in the settings
 * ListView; tapPreference settles afterwards, while openAccountPage waits for the account page
 * instead, because that page keeps polling.
 */
package be.pellatix.red.mobile.android.ipaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.BackendSettings;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.ui.AuthenticationActivity;
import be.pellatix.red.mobile.android.ipaper.ui.HelpActivity;
import be.pellatix.red.mobile.android.ipaper.ui.InAppWebActivity;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SettingsActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Settings and their effects, subscription sign-in and sign-out, FAQ and help. */
@RunWith(FreshAppRunner.class)
public class SettingsTest {

    private AndroidHost host;

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void backgroundFetchSettingCancelsAndSetsTheAlarm() throws Exception {
        openSettings();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(AlarmManager.class));
        // One alarm is already scheduled when settings first open.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The first tap turns background fetch off and cancels the alarm; the second turns it on
        // again and schedules a new one.
        tapPreference("BACKGROUND_FETCH");
        assertEquals(0, alarms.getScheduledAlarms().size());
        tapPreference("BACKGROUND_FETCH");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTomorrowAt0530(alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void downloadOptionChosenInSettingsIsUsedWithoutAsking() throws Exception {
        openSettings();
        tapPreference("DEFAULT_DOWNLOAD_OPTION");
        ListView options = ((AlertDialog) AndroidHost.dialog()).getListView();
        // Picks the third option (position 2), passing that row's view, its position and an id of
        // 2.
        options.performItemClick(options.getChildAt(2), 2, 2);
        host.settle();
        // Leaves settings for the kiosk before the book is tapped.
        host.current().onBackPressed();
        host.settle();
        // Paid answers are switched on only now, just before the book is tapped.
        host.answerPaid();
        host.current(KioskDetailsActivity.class).findViewById(R.id.book_preview).performClick();
        // A full download follows with no dialog handled by the test, so the option stored in
        // settings was used.
        host.waitFor("full download", () -> DownloadState.isDownloadedFull(PaperApp.paperService.getPapers().get(0).getDownloadState()));
    }

    @Test
    public void fontSizeFromTheSliderIsStored() throws Exception {
        openSettings();
        tapPreference("FONT_SIZE_PERCENTAGE");
        AlertDialog dialog = (AlertDialog) AndroidHost.dialog();
        ((SeekBar) dialog.findViewById(R.id.font_size_slider)).setProgress(80);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Slider progress 80 is stored as 120.
        assertEquals(120, Preferences.FONT_SIZE_PERCENTAGE.getValueAsInt(host.app));
        assertEquals("120 %", preference("FONT_SIZE_PERCENTAGE").getSummary());
    }

    @Test
    public void signInStoresTheTokensAndSignOutClearsThem() throws Exception {
        openSettings();
        // The LOGOUT preference is absent while nobody is signed in.
        assertNull(preference("LOGOUT"));
        AuthenticationActivity signIn = openAccountPage("SUBSCRIPTION_USER");
        // The stand-in's sign-in page sets these cookies and sends the browser to the app's scheme.
        String tokensUrl = BackendSettings.ssoAccessTokenUrl(host.app);
        CookieManager.getInstance().setCookie(tokensUrl, "access-token=A1");
        CookieManager.getInstance().setCookie(tokensUrl, "refresh-token=R1");
        // The app's WebViewClient gets the login URL, as if the page had redirected to it, and
        // takes the tokens from the cookies set above.
        follow(signIn, "net.pellatix.ipaper://login");
        host.waitFor("signed in", () -> host.current() instanceof SettingsActivity);
        assertEquals("A1", Preferences.ACCESS_TOKEN.getValueAsString(host.app));
        assertEquals("R1", Preferences.REFRESH_TOKEN.getValueAsString(host.app));
        assertEquals(host.app.getString(R.string.loginSuccess), ShadowToast.getTextOfLatestToast());

        follow(openAccountPage("LOGOUT"), "net.pellatix.ipaper://close?logout=true");
        host.settle();
        // Signing out empties both stored tokens.
        assertEquals("", Preferences.ACCESS_TOKEN.getValueAsString(host.app));
        assertEquals("", Preferences.REFRESH_TOKEN.getValueAsString(host.app));
        assertEquals(host.app.getString(R.string.logoutSuccess), ShadowToast.getTextOfLatestToast());
        assertNull(preference("LOGOUT"));
    }

    @Test
    public void expiredTokenIsRefreshedAndThePaperCheckedAgain() throws Exception {
        // Makes its own host so the tokens and the download option are stored before launch.
        host = new AndroidHost();
        Preferences.ACCESS_TOKEN.setValue(host.app, "A1");
        Preferences.REFRESH_TOKEN.setValue(host.app, "R1");
        Preferences.DEFAULT_DOWNLOAD_OPTION.setValue(host.app, "1");
        // The first check finds the token expired; the next ones are answered paid.
        host.backend.httpServer().createContext("/ipaper-ws/ws/v3/", exchange -> {
            host.backend.httpServer().removeContext("/ipaper-ws/ws/v3/");
            host.answerPaid();
            byte[] body = "<exception><errorCode>expired-token</errorCode><description>Verlopen</description></exception>".getBytes();
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.launch(host.launcherIntent());
        host.current(KioskDetailsActivity.class).findViewById(R.id.book_preview).performClick();
        host.waitFor("download", () -> DownloadState.isDownloaded(PaperApp.paperService.getPapers().get(0).getDownloadState()));
        // The expired token led to a refresh call.
        assertTrue(host.backend.requests().contains("GET /ipaper-ws/ws/account/accesstoken"));
        String token = Preferences.ACCESS_TOKEN.getValueAsString(host.app);
        // The stored token is a new, non-empty value, not the expired "A1".
        assertTrue(token, !token.isEmpty() && !token.equals("A1"));
    }

    @Test
    public void faqAndHelpOpen() throws Exception {
        openSettings();
        tapPreference("FAQ");
        InAppWebActivity faq = host.current(InAppWebActivity.class);
        assertEquals(host.app.getString(R.string.faq_url), shadowOf((WebView) faq.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Closes the FAQ page, then goes back to reach the screen with the help menu.
        faq.findViewById(R.id.abo_close_btn).performClick();
        host.settle();
        host.current().onBackPressed();
        host.settle();
        ArchiveTest.menu(host, R.id.menu_help);
        LinearLayout pieces = host.current(HelpActivity.class).findViewById(R.id.help_pan_view);
        // The help screen shows at least one piece of help.
        assertTrue(pieces.getChildCount() > 0);
    }

    /**
     * Compares only the day of the year, not the year, so a check made on 31 December expects day
     * 1, which the next day has. Both calendars use the default time zone.
     */
    static void assertTomorrowAt0530(long time) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(time);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
        assertEquals(5, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));
    }

    /**
     * Creates the host itself, so tests that start here must not create another one.
     */
    private void openSettings() throws Exception {
        host = new AndroidHost();
        host.launch(host.launcherIntent());
        ArchiveTest.menu(host, R.id.menu_settings);
    }

    /** Taps the preference; the page polls for its cookies all the while, so the app never settles. */
    private AuthenticationActivity openAccountPage(String key) {
        clickPreference(key);
        host.waitFor("the account page", () -> host.current() instanceof AuthenticationActivity);
        return (AuthenticationActivity) host.current();
    }

    /** The web page sends the browser to this URL. */
    private void follow(AuthenticationActivity activity, String url) {
        WebView webView = activity.findViewById(R.id.webView);
        // Calls the app's WebViewClient directly with the URL, as if the page had navigated there.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        host.settle();
    }

    private Preference preference(String key) {
        // Returns null for a key that is not shown, which the LOGOUT checks rely on.
        return host.current(SettingsActivity.class).findPreference(key);
    }

    private void tapPreference(String key) {
        clickPreference(key);
        host.settle();
    }

    private void clickPreference(String key) {
        // Scans every row, so each row with the key is clicked, and a key that is not listed
        // clicks nothing.
        ListView list = host.current(SettingsActivity.class).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // getChildAt(i) counts only the laid-out rows, so it matches position i only while
                // the list is scrolled to the top.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
    }
}

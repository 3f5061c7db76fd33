package be.pellatix.red.mobile.android.ipaper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.ui.AuthenticationActivity;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SplashScreenActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Deep link start (ipaper://open?pubdate=ddMMyyyy&voucher=...&email=...): the kiosk of that
 * paper, then the deep-link payment check. The stand-in's paper of yesterday is 1002, of today
 * 1003; it refuses every check and voucher.
 */
@RunWith(FreshAppRunner.class)
public class DeeplinkTest {

    /**
     * Request-log prefixes in the form "METHOD path"; tests append the paper id and edition code,
     * so CHECK + "1002/VL" is the check for yesterday's paper in the VL edition.
     */
    private static final String CHECK = "POST /ipaper-ws/ws/v3/vacature/paper/";
    private static final String VOUCHER = "POST /ipaper-ws/buy/voucher/vacature/";

    /**
     * Created anew for each test and stopped after it, so no request log or screen carries over
     * between tests.
     */
    private AndroidHost host;

    @Before
    public void startHost() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void refusedVoucherLeadsToThePaymentChoice() {
        // Yesterday's date with a voucher: the kiosk must show yesterday's paper, and the
        // backend's refusal of the voucher must be on screen.
        host.launch(link("?pubdate=" + date(1) + "&voucher=PROEF7"));
        assertKioskDate(1);
        assertDialog("Deze vouchercode werd al gebruikt.");
        ((AlertDialog) AndroidHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling after the click lets the work started by dismissing the refusal finish before
        // the payment choice is looked for.
        host.settle();
        assertDialog(host.app.getString(R.string.payment_options));
        List<String> requests = host.backend.requests();
        // containsAll ignores order and any other requests; the log's text is the failure message,
        // so a failure shows everything that was sent.
        assertTrue(requests.toString(), requests.containsAll(List.of(CHECK + "1002/VL", VOUCHER + "1002/VL")));
    }

    @Test
    public void linkWithOnlyADateAsksHowToReadThatPaper() {
        host.launch(link("?pubdate=" + date(1)));
        assertKioskDate(1);
        assertDialog(host.app.getString(R.string.payment_options));
        // With no voucher, the check still runs for paper 1002. The whole log is searched as text
        // because VOUCHER is only a prefix of the logged request.
        assertTrue(host.backend.requests().contains(CHECK + "1002/VL"));
        assertFalse(host.backend.requests().toString().contains(VOUCHER));
    }

    @Test
    public void linkWithoutADateSignsInWithItsEmailForTheNewestPaper() {
        // The sign-in page keeps a cookie watch running, so the host never settles on it.
        host.app.startActivity(link("?email=lezer@example.be").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Polls the condition instead of settling, for the reason given above.
        host.waitFor("the sign-in page", () -> host.current() instanceof AuthenticationActivity);
        // Robolectric's WebView shadow records the last URL loaded, which tells which sign-in page
        // opened without rendering it.
        String page = shadowOf((WebView) host.current().findViewById(R.id.webView)).getLastLoadedUrl();
        // The email from the link must reach the login URL URL-encoded, with the @ written as %40.
        assertTrue(page, page.endsWith("/account/login?publication-id=vacature&email=lezer%40example.be"));
        // With no pubdate, the check goes to the newest paper, 1003.
        assertTrue(host.backend.requests().contains(CHECK + "1003/VL"));
    }

    @Test
    public void linkForADateNotOfferedSaysThePaperIsGone() {
        // Thirty days back is a date the kiosk does not offer, so the app must say the paper is
        // gone and must not run the payment check.
        host.launch(link("?pubdate=" + date(30)));
        // Only checks that the kiosk is on top; its date is not compared here.
        host.current(KioskDetailsActivity.class);
        assertDialog(host.app.getString(R.string.deeplinking_old_paper));
        assertFalse(host.backend.requests().toString().contains(CHECK));
    }

    @Test
    public void viewWithoutALinkSaysTheLinkIsNotValid() {
        // A VIEW intent with no data URI, sent straight to the splash screen. The kiosk must fall
        // back to today's paper (0 days back) and report the link as invalid.
        host.launch(new Intent(Intent.ACTION_VIEW).setClass(host.app, SplashScreenActivity.class));
        assertKioskDate(0);
        assertDialog(host.app.getString(R.string.deeplinking_wrong_uri));
    }

    /** The deep link as a browser hands it over: the activity its filter resolves to. */
    private Intent link(String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ipaper://open" + query));
        // With flags 0 the package manager returns the activity whose filter matches. If none
        // matched, target would be null and the next line would throw.
        ResolveInfo target = host.app.getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    private static String date(int daysAgo) {
        // Uses the ddMMyyyy pattern with no separators, the form the pubdate parameter takes.
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("ddMMyyyy"));
    }

    private void assertKioskDate(int daysAgo) {
        String date = ((TextView) host.current(KioskDetailsActivity.class).findViewById(R.id.kiosk_details_date)).getText().toString();
        // Uses endsWith because the label may carry text before the date, which is written with
        // slashes, unlike the link's form.
        assertTrue(date, date.endsWith(LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
    }

    /** A dialog on screen showing the text (title, message or choice). */
    private void assertDialog(String text) {
        // The description puts a dialog section after a "\n  dialog:" line and indents its lines
        // by four spaces. Searching only after that marker keeps text from the screen behind the
        // dialog from passing the check.
        String screen = host.describe();
        assertTrue(screen, screen.contains("\n  dialog:") && screen.substring(screen.indexOf("\n  dialog:")).contains("\n    " + text));
    }

    @Test
    public void linkWithAnEmptyVoucherAsksHowToReadThatPaper() {
        // An empty voucher parameter must be treated like no voucher: the payment choice appears
        // and no voucher request is sent.
        host.launch(link("?pubdate=" + date(1) + "&voucher="));
        assertKioskDate(1);
        assertDialog(host.app.getString(R.string.payment_options));
        assertFalse(host.backend.requests().toString().contains(VOUCHER));
    }
}

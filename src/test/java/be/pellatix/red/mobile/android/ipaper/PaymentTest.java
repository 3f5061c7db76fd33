/*
 * Drives the kiosk's payment flow under Robolectric through an AndroidHost, which launches
 * activities, lets the app run with settle and waitFor, and exposes the backend's request log.
 * Every test gets a new host from startHost and loses it in stopHost. The voucher tests reach
 * their dialogs through openVoucherDialog, sendVoucherCode and sendVoucherEmail, in that order,
 * because each step reads whatever dialog the previous step left showing. The assertions compare
 * dialog list items with app string resources, request lines of the form "METHOD path", and
 * download states read through DownloadTest.paper.
 */
package be.pellatix.red.mobile.android.ipaper;

import static be.pellatix.red.mobile.android.ipaper.DownloadTest.choose;
import static be.pellatix.red.mobile.android.ipaper.DownloadTest.paper;
import static be.pellatix.red.mobile.android.ipaper.DownloadTest.tapBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Kiosk screen: tapping a book that isn't downloaded has the backend check payment; unpaid, the
 * payment choice (subscription, single copy, voucher); paid, the download options.
 */
@RunWith(FreshAppRunner.class)
public class PaymentTest {

    /**
     * Created anew before every test and stopped after it; the static DownloadTest helpers take it
     * as an argument.
     */
    private AndroidHost host;

    @Before
    public void startHost() throws Exception {
        host = new AndroidHost();
    }

    /**
     * JUnit runs this after every test, failed or not, so no host outlives its test.
     */
    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void unpaidBookOffersThePaymentChoices() throws Exception {
        host.launch(host.launcherIntent());
        // The pager is captured before the tap so that its enabled state can be read while the
        // check is still running, before settle lets it finish.
        View preview = host.current().findViewById(R.id.kiosk_details_view_pager);
        tapBook(host);
        // Checked before settle: the payment check is still in flight, so the preview must be off
        // and the host's description must show the validating state.
        assertFalse("the preview is disabled while validating", preview.isEnabled());
        assertTrue(host.describe().contains(host.app.getString(R.string.state_validating)));
        host.settle();
        assertTrue(preview.isEnabled());
        // The check is a POST for paper 1003 in zone VL; the log holds each request as "METHOD
        // path".
        assertTrue(host.backend.requests().contains("POST /ipaper-ws/ws/v3/vacature/paper/1003/VL"));
        // Unpaid gives exactly these three items in this order, and the first one is formatted
        // with the app's name.
        assertEquals(Arrays.asList(host.app.getString(R.string.payment_subscription_owned, host.app.getString(R.string.app_name)),
                host.app.getString(R.string.payment_single_copy), host.app.getString(R.string.payment_voucher)), items());
    }

    @Test
    public void refusedVoucherIsExplainedAndOfferedAgain() throws Exception {
        // catalogue.xml: the backend asks an e-mail address for this code, then refuses it as used
        sendVoucherCode("LEZER2024");
        sendVoucherEmail("lezer@example.com");

        // The e-mail dialog has been replaced by an alert whose message is the backend's
        // description, shown word for word.
        AlertDialog refused = (AlertDialog) AndroidHost.dialog();
        assertEquals("Deze vouchercode werd al gebruikt.", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // After the alert is dismissed, the voucher dialog comes back with the earlier code still
        // filled in.
        assertEquals("LEZER2024", ((EditText) AndroidHost.dialog().findViewById(R.id.voucher_code)).getText().toString());
        // There are two voucher POSTs: the first carries only the code and is answered with a
        // request for an address, and the second carries the address.
        assertEquals(2, host.backend.requests().stream().filter(r -> r.startsWith("POST /ipaper-ws/buy/voucher/vacature/1003/VL")).count());
    }

    @Test
    public void emptyVoucherSendsNothing() throws Exception {
        openVoucherDialog();
        AlertDialog voucher = (AlertDialog) AndroidHost.dialog();
        // With the code field empty, the positive button starts disabled.
        assertFalse(voucher.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) voucher.findViewById(R.id.voucher_code)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done on the keyboard with an empty field closes the dialog without sending, as the next
        // two assertions check.
        host.settle();
        assertNull(AndroidHost.dialog());
        assertFalse(host.backend.requests().stream().anyMatch(r -> r.contains("/buy/voucher/")));

        // A new tap checks payment again and brings back the three choices, so the dismissal left
        // the kiosk usable.
        tapBook(host);
        host.settle();
        assertEquals(3, items().size());
    }

    @Test
    public void paidBookOffersTheDownloadOptionsAndRemembersTheChoice() throws Exception {
        // Set before launch, so the very first check is answered paid.
        host.answerPaid();
        host.launch(host.launcherIntent());
        tapBook(host);
        host.settle();
        assertEquals(Arrays.asList(host.app.getString(R.string.download_option_download),
                host.app.getString(R.string.download_option_full_download)), items());
        // The remember box is ticked before an option is chosen, so that choice is stored for
        // later papers.
        AndroidHost.dialog().findViewById(R.id.remember_checkbox).performClick();
        choose(host.app.getString(R.string.download_option_download));
        // Waits until the pages screen is on top, not just until the app settles once.
        host.waitFor("pages", () -> host.current() instanceof PagesActivity);
        host.settle();

        // the next paper is downloaded fast without asking
        host.current().onBackPressed();
        host.settle();
        // Opens the second paper (index 1) from the archive.
        DownloadTest.openFromArchive(host, 1);
        tapBook(host);
        host.settle();
        // The test picks no option this time, yet paper 1 reaches state 20 and the pages screen is
        // current, so the remembered choice was used.
        assertEquals(20, paper(1).getDownloadState());
        host.current(PagesActivity.class);
    }

    @Test
    public void singleCopyPurchaseEndsUnpaid() throws Exception {
        host.launch(host.launcherIntent());
        tapBook(host);
        host.settle();
        choose(host.app.getString(R.string.payment_single_copy));
        host.settle();
        // After a single-copy purchase, no dialog remains and the kiosk stays on top.
        assertNull(AndroidHost.dialog());
        host.current(KioskDetailsActivity.class);
        // Neither a purchase receipt nor any paper file was requested.
        assertFalse(host.backend.requests().stream().anyMatch(r -> r.contains("/buy/iap/") || r.startsWith("GET /paper/")));
        // Paper 0 stays at state 10, so nothing was downloaded for it.
        assertEquals(10, paper(0).getDownloadState());
    }

    /** From the launcher: the newest paper's book tapped, unpaid, and the voucher chosen. */
    private void openVoucherDialog() {
        // Needs the host made in startHost; the newest paper's book is the one tapped.
        host.launch(host.launcherIntent());
        tapBook(host);
        host.settle();
        choose(host.app.getString(R.string.payment_voucher));
        host.settle();
    }

    /** The voucher dialog opened from the launcher, this code entered and sent. */
    private void sendVoucherCode(String code) {
        openVoucherDialog();
        // Reads the dialog that openVoucherDialog left showing; if no dialog is showing,
        // findViewById fails here on null.
        AlertDialog voucher = (AlertDialog) AndroidHost.dialog();
        ((EditText) voucher.findViewById(R.id.voucher_code)).setText(code);
        voucher.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** The e-mail dialog that follows a code: this address entered, the conditions accepted, sent. */
    private void sendVoucherEmail(String address) {
        AlertDialog email = (AlertDialog) AndroidHost.dialog();
        ((EditText) email.findViewById(R.id.voucher_code_email)).setText(address);
        email.findViewById(R.id.voucher_code_email_conditions).performClick();
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** The items of the dialog's list. */
    private static List<String> items() {
        // Reads through the adapter's positions, so items scrolled off screen are included, unlike
        // with getChildAt.
        ListView list = ((AlertDialog) AndroidHost.dialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is the adapter's object turned to text with toString.
            items.add(list.getItemAtPosition(i).toString());
        }
        return items;
    }

    @Test
    public void voucherEmailWithAPlusReachesTheBackendAsTyped() throws Exception {
        // The code alone is sent first; the backend answers by asking for an e-mail address, so
        // the e-mail dialog is showing before the handler below is put in place.
        sendVoucherCode("LEZER2024");
        // the e-mail's request, as the backend reads its query fields
        List<String> queries = new CopyOnWriteArrayList<>();
        // HttpServer picks the context with the longest matching path prefix, so from now on
        // voucher POSTs reach this handler rather than the server's usual one.
        host.backend.httpServer().createContext("/ipaper-ws/buy/voucher/", exchange -> {
            // Reads the request body to its end before answering.
            exchange.getRequestBody().readAllBytes();
            // The whole raw query is decoded once, so a '+' sent raw would turn into a space;
            // "lezer+krant" survives only if the app sent the plus as %2B.
            queries.add(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            byte[] body = "<exception><errorCode>VS-USED</errorCode><description>Deze vouchercode werd al gebruikt.</description></exception>"
                    .getBytes(StandardCharsets.UTF_8);
            // Refuses with the same body as the used-code refusal, so the flow ends after this one
            // request.
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sendVoucherEmail("lezer+krant@example.com");
        assertEquals(1, queries.size());
        // The address sits between other query fields, hence the '&' on both sides.
        assertTrue(queries.get(0), queries.get(0).contains("&email=lezer+krant@example.com&"));
    }

    @Test
    public void kioskRestoredFromItsSavedStateOpensTheChosenBook() throws Exception {
        host.answerPaid();
        // A default download option is stored in advance, so tapping the book is expected to open
        // pages without asking.
        Preferences.DEFAULT_DOWNLOAD_OPTION.setValue(host.app, "1");
        host.launch(host.launcherIntent());
        KioskDetailsActivity kiosk = host.current(KioskDetailsActivity.class);
        ((ViewGroup) kiosk.findViewById(R.id.kiosk_details_thumbs_container)).getChildAt(1).performClick();
        // Taken after tapping the second thumb (index 1), so the saved state holds that choice.
        Bundle state = parceledState(kiosk);
        // The kiosk is finished and a new one is built from the same intent and the parceled
        // state, as when Android restores an activity after its process is gone.
        kiosk.finish();
        host.settle();
        KioskDetailsActivity restored = Robolectric.buildActivity(KioskDetailsActivity.class, kiosk.getIntent()).setup(state).get();
        host.settle();
        restored.findViewById(R.id.book_preview).performClick();
        // Waits both for the pages screen and for paper 0 to reach state 20.
        host.waitFor("the chosen book's pages", () -> host.current() instanceof PagesActivity && paper(0).getDownloadState() == 20);
        host.settle();
        // The footer shows today's date and page 5, so the book chosen before the state was saved
        // is the one opened.
        assertEquals(PagesTest.TODAY + " - p. 5", PagesTest.footer(host.current(PagesActivity.class)));
    }

    /** The activity's saved state as Android keeps it while the app's process is gone: through a Parcel. */
    static Bundle parceledState(Activity activity) {
        Bundle state = new Bundle();
        // Has the activity fill the bundle through its own onSaveInstanceState.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // Rewinds the parcel so the read starts at the written bundle.
        parcel.setDataPosition(0);
        // Reads with the activity's class loader, so the app's own Parcelable classes in the
        // bundle can be rebuilt.
        Bundle restored = parcel.readBundle(activity.getClassLoader());
        parcel.recycle();
        return restored;
    }
}

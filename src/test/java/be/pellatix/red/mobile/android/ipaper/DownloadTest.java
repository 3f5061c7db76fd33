/*
 * Exercises the paper download from the kiosk screen with the payment check answered as paid. It
 * covers the fast and full options, resuming a half-written high-res page, failure and retry, and
 * a second download queued behind the first. Most tests reach the download through download(),
 * which launches the app, taps the newest book and picks an option from the dialog. Results are
 * read from the app's paper service, its SQLite database opened read-only, the download folder,
 * and the backend's request log. Several tests swap one backend path for their own HttpServer
 * handler, using a CountDownLatch so the test thread decides when that response ends.
 */
package be.pellatix.red.mobile.android.ipaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.dto.KioskArchivePaper;
import be.pellatix.red.mobile.android.ipaper.ui.ArchiveActivity;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Download a paper, behind the payment check: queue, paper XML, previews, high-res pages, cancel. */
@RunWith(FreshAppRunner.class)
public class DownloadTest {

    private AndroidHost host;

    @Before
    public void startPaid() throws Exception {
        host = new AndroidHost();
        // Set up before every test, so each download test gets past the payment check to the
        // download options.
        host.answerPaid();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void fastDownloadStoresThePaperAndOpensItsPages() throws Exception {
        download(R.string.download_option_download);
        // The pages screen opening marks the end of the fast download; settle then lets the
        // remaining background work finish before anything is counted.
        host.waitFor("pages", () -> host.current() instanceof PagesActivity);
        host.settle();
        KioskArchivePaper paper = paper(0);
        // 20 is the state expected after a fast download;
        // secondPaperWaitsPendingUntilTheFirstIsDownloaded waits for the same value.
        assertEquals(20, paper.getDownloadState());
        // catalogue.xml: 6 pages, 8 articles with 9 body elements, 8 boxes, 3 photos, 1 ad, 2 interstitials
        String[] rows = {"pages WHERE page_paper_id = ?", "articles WHERE article_paper_id = ?",
                "body_elements JOIN articles ON article_id = body_article_id WHERE article_paper_id = ?",
                "boxes JOIN articles ON article_id = box_article_id WHERE article_paper_id = ?",
                "assets JOIN articles ON article_id = asset_article_id WHERE article_paper_id = ?",
                "advertisements JOIN articles ON article_id = advertisement_article_id WHERE article_paper_id = ?",
                "materials JOIN interstitials ON interstitial_dmz_id = material_interstitial_dmz_id WHERE interstitial_paper_id = ?"};
        // Each query counts rows for this one paper, by joining down to the paper id. The expected
        // numbers follow the comment above, with 4 materials found across its 2 interstitials.
        long[] counts = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
            counts[i] = count(rows[i], paper.getPaperId());
        }
        assertArrayEquals(new long[] {6, 8, 9, 8, 3, 1, 4}, counts);
        // Six page files for the six pages and three asset files for the three photos.
        // Interstitials are counted in a folder directly under the download folder, not inside the
        // paper's own folder.
        assertEquals(6, files(paper, "pages").length);
        assertEquals(3, files(paper, "assets").length);
        assertEquals(4, new File(AssetUtil.getDownloadFolder(host.app), "interstitials").list().length);
        // The toast names the publication and today's date in dd/MM/yyyy.
        assertEquals(host.app.getString(R.string.state_download_complete, "Vacature",
                LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullDownloadFetchesEveryHighresPage() throws Exception {
        download(R.string.download_option_full_download);
        // Waits for state 25, the state this test names "full download", instead of waiting for
        // the pages screen.
        host.waitFor("full download", () -> paper(0).getDownloadState() == 25);
        host.settle();
        // Twelve page files, twice the six of a fast download, with a high-res request logged for
        // each of the six pages.
        assertEquals(12, files(paper(0), "pages").length);
        for (int page = 1; page <= 6; page++) {
            // Page file names are the paper id, then "00", then the page number, so paper 1003
            // page 1 gives 1003001.
            assertTrue(host.backend.requests().contains("GET /paper/1003/pages/100300" + page + "_highres.jpg"));
        }
    }

    @Test
    public void upgradeToFullResumesAPartlyDownloadedPageWithRange() throws Exception {
        // Fetched directly from the backend over HTTP: the exact bytes the app's file must end up
        // holding.
        byte[] highres = get("/paper/1003/pages/1003001_highres.jpg");
        File file = upgradeToFullWithHalfOfPageOne(highres);
        // The log records the Range header. For a file of 10001 bytes, integer halving gives 5000,
        // which is both the number of bytes left on disk and the start of the range "bytes=5000-".
        assertTrue(host.backend.requests().contains("GET /paper/1003/pages/1003001_highres.jpg Range: bytes=" + highres.length / 2 + "-"));
        // The resumed file must equal the whole original, which only holds if the appended bytes
        // start exactly where the kept half ends.
        assertArrayEquals(highres, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadIsCancelledAndCanBeStartedAgain() throws Exception {
        CountDownLatch locked = new CountDownLatch(1);
        // The asset previews handler blocks until the test opens the latch (5 s at most) and then
        // answers 404, so the failure comes only after the kiosk has been seen locked.
        host.backend.httpServer().createContext("/paper/1003/assetPreviews.zip", exchange -> {
            await(locked, 5);
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        download(R.string.download_option_download);
        View preview = host.current().findViewById(R.id.kiosk_details_view_pager);
        // The kiosk's pager is disabled while a download runs; waiting on that proves the download
        // started before it is allowed to fail.
        host.waitFor("kiosk locked while downloading", () -> !preview.isEnabled());
        locked.countDown();
        host.settle();
        AlertDialog error = (AlertDialog) AndroidHost.dialog();
        assertEquals(host.app.getString(R.string.unknown_error_message),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // After the failure the paper must read state 10, and no page rows may be stored for it.
        assertEquals(10, paper(0).getDownloadState());
        assertEquals(0, count("pages WHERE page_paper_id = ?", paper(0).getPaperId()));

        // Dismiss the error, tap the book again and pick the same option.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tapBook(host);
        host.settle();
        choose(host.app.getString(R.string.download_option_download));
        host.settle();
        // The paper XML being requested twice shows that the retry ran a new download.
        assertEquals(2, Collections.frequency(host.backend.requests(), "GET /paper/1003.xml"));
    }

    @Test
    public void secondPaperWaitsPendingUntilTheFirstIsDownloaded() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The real zip is read before the handler below replaces this path; otherwise this GET
        // would itself be trickled and block.
        byte[] zip = get("/paper/1003/pagePreviews.zip");
        host.backend.httpServer().createContext("/paper/1003/pagePreviews.zip", exchange -> {
            // The full length is announced up front, while the body arrives one byte per loop.
            exchange.sendResponseHeaders(200, zip.length);
            OutputStream out = exchange.getResponseBody();
            // Counts the bytes already written, so the remainder can be sent from there.
            int sent = 0;
            // a byte a second keeps the first download going (the app's reads time out after 10 s)
            while (!await(release, 1)) {
                out.write(zip[sent++]);
                out.flush();
            }
            // Once released, the rest is written from offset sent, so the body totals exactly
            // zip.length, the length announced.
            out.write(zip, sent, zip.length - sent);
            exchange.close();
        });
        download(R.string.download_option_download);
        // the first download holds the app's download worker, so the host is waited on, not settled
        host.waitFor("the percentage on the kiosk", () -> host.describe().contains(" %"));
        // Index 1 in the newest-first archive is the older paper.
        openFromArchive(host, 1);
        tapBook(host);
        // Polled rather than settled, since the first download still runs.
        host.waitFor("download options", () -> AndroidHost.dialog() != null);
        choose(host.app.getString(R.string.download_option_download));
        String pending = host.app.getString(R.string.state_pending);
        // The second paper must show as pending while the first still holds the worker.
        host.waitFor("pending", () -> host.describe().contains(pending));

        release.countDown();
        // Releasing the first download lets it finish and then the queued one; both must end in
        // state 20.
        host.waitFor("second paper downloaded", () -> paper(1).getDownloadState() == 20);
        assertEquals(20, paper(0).getDownloadState());
    }

    /** From the launcher: the newest paper's book tapped and the given download option chosen. */
    private void download(int option) {
        host.launch(host.launcherIntent());
        tapBook(host);
        // Settling after the tap lets the options dialog appear before choose() looks for it.
        host.settle();
        choose(host.app.getString(option));
    }

    /** Opens the archive from the screen's menu, then the paper at this place in it (newest first). */
    static void openFromArchive(AndroidHost host, int index) {
        // Clicking the menu item on the activity's shadow runs the options-menu handling as if the
        // item had been tapped.
        shadowOf(host.current()).clickMenuItem(R.id.menu_archive);
        host.waitFor("archive", () -> host.current() instanceof ArchiveActivity);
        GridView grid = host.current().findViewById(R.id.kiosk_grid_view);
        // getChildAt counts laid-out children, so index matches the adapter position only while
        // the grid is scrolled to the top.
        grid.performItemClick(grid.getChildAt(index), index, grid.getItemIdAtPosition(index));
        host.waitFor("the paper's kiosk screen", () -> host.current() instanceof KioskDetailsActivity);
    }

    /** Taps the selected book's preview on the kiosk screen. */
    static void tapBook(AndroidHost host) {
        host.current(KioskDetailsActivity.class).findViewById(R.id.book_preview).performClick();
    }

    /** Picks the item with this text from the list of the dialog on screen, as the user would. */
    static void choose(String item) {
        // Items are compared by toString, so the list's entries must equal the resource text
        // exactly. The first match is clicked; if nothing matches, an AssertionError naming the
        // item fails the test.
        ListView list = ((AlertDialog) AndroidHost.dialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no " + item + " in the dialog");
    }

    /** The paper at this place in the archive (newest first). */
    static KioskArchivePaper paper(int index) {
        // Reads the app's static paperService directly instead of going through the screen.
        return PaperApp.paperService.getPapers().get(index);
    }

    private File[] files(KioskArchivePaper paper, String folder) {
        // Lists one subfolder of the paper's folder under the download folder. listFiles returns
        // null when that folder doesn't exist, so a caller's .length would then throw.
        return new File(AssetUtil.paperFolder(AssetUtil.getDownloadFolder(host.app), paper.getPaperId()), folder).listFiles();
    }

    /** The number of rows of the app's database "FROM" this, its one argument the paper id. */
    private long count(String from, long paperId) {
        // Opened read-only on each call and closed in finally, so the test never writes the app's
        // database and leaves no handle open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("paper.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // from is pasted into the SQL and must hold exactly one ? for the paper id; "pages
            // WHERE page_paper_id = ?" becomes SELECT count(*) FROM pages WHERE page_paper_id = ?.
            return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + from, new String[] {String.valueOf(paperId)});
        } finally {
            db.close();
        }
    }

    /** Waits for the latch on the stand-in's thread, some seconds at most; true once it is open. */
    private static boolean await(CountDownLatch latch, int seconds) {
        try {
            return latch.await(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt counts as the latch being open, so a handler's loop ends instead of
            // spinning; the interrupt flag is restored first.
            Thread.currentThread().interrupt();
            return true;
        }
    }

    /**
     * Downloads the newest paper, leaves the first half of page 1's high-res file on disk, upgrades the
     * paper to the full download and returns that file.
     */
    private File upgradeToFullWithHalfOfPageOne(byte[] highres) throws Exception {
        download(R.string.download_option_download);
        host.waitFor("pages", () -> host.current() instanceof PagesActivity);
        host.settle();
        // Back from the pages screen to the kiosk, where the downloaded mark must be visible.
        host.current().onBackPressed();
        host.settle();
        View state = host.current(KioskDetailsActivity.class).findViewById(R.id.book_downloaded);
        assertEquals(View.VISIBLE, state.getVisibility());
        // The half file is written where AssetUtil.pageHighres places page 1003001's high-res
        // image, after creating its folders. Arrays.copyOf keeps the first length/2 bytes.
        File file = AssetUtil.pageHighres(AssetUtil.getDownloadFolder(host.app), paper(0).getPaperId(), 1003001);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(highres, highres.length / 2));

        // Tapping the downloaded mark opens the options again, this time to upgrade the paper.
        state.performClick();
        host.settle();
        choose(host.app.getString(R.string.download_option_full_download));
        host.waitFor("full download", () -> paper(0).getDownloadState() == 25);
        host.settle();
        return file;
    }

    private byte[] get(String path) throws Exception {
        // A plain GET against the backend's base URL, read to the end; try-with-resources closes
        // the stream.
        try (InputStream in = new URL(host.backend.baseUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void upgradeToFullReplacesAPartlyDownloadedPageWhenTheServerSendsItWhole() throws Exception {
        byte[] highres = get("/paper/1003/pages/1003001_highres.jpg");
        // a server that ignores Range and answers the whole file
        host.backend.httpServer().createContext("/paper/1003/pages/1003001_highres.jpg", exchange -> {
            exchange.sendResponseHeaders(200, highres.length);
            exchange.getResponseBody().write(highres);
            exchange.close();
        });
        // With a 200 carrying the whole file, the bytes on disk must equal the original. Appending
        // the full body to the half already there would make the file longer and fail this check.
        File file = upgradeToFullWithHalfOfPageOne(highres);
        assertArrayEquals(highres, Files.readAllBytes(file.toPath()));
    }
}

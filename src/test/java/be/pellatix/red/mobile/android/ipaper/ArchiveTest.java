/*
 * Exercises the archive screen end to end through an AndroidHost, which opens the newest paper
 * before each test and is stopped after it. The tests reach the archive grid through the options
 * menu. They then check each row's download marker against the paper service's state, the stored
 * page list and the paper's folder on disk. The static helpers for the menu, exit and restart act
 * on whichever screen the host shows, and are package-visible so other tests can call them with
 * their own host.
 */
package be.pellatix.red.mobile.android.ipaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.KioskArchivePaper;
import be.pellatix.red.mobile.android.ipaper.ui.ArchiveActivity;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

/** Archive: the grid of papers, opening one, deleting papers by hand and by age. */
@RunWith(FreshAppRunner.class)
public class ArchiveTest {

    /**
     * Assigned at the start of every test; stopHost relies on that, so a new test must create its
     * host before anything that can fail.
     */
    private AndroidHost host;

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void archiveListsTheDownloadedPaperAndOpensIt() throws Exception {
        host = new AndroidHost();
        host.openNewestPaper();
        menu(host, R.id.menu_archive);
        GridView grid = host.current(ArchiveActivity.class).findViewById(R.id.kiosk_grid_view);
        // The default catalogue gives three papers. Only the newest, at position 0, was downloaded
        // by openNewestPaper, so only its download marker shows.
        assertEquals(3, grid.getCount());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.kiosk_archive_download_state).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.kiosk_archive_download_state).getVisibility());
        String date = ((TextView) grid.getChildAt(0).findViewById(R.id.kiosk_archive_pub_date)).getText().toString();

        tap(grid, 0);
        KioskDetailsActivity kiosk = host.current(KioskDetailsActivity.class);
        String shown = ((TextView) kiosk.findViewById(R.id.kiosk_details_date)).getText().toString();
        // Only the grid date from its fourth character on is compared, as a suffix of the date the
        // kiosk screen shows.
        assertTrue(shown, shown.endsWith(date.substring(3)));
        // The paper is already downloaded, so the book preview leads to the pages screen, which
        // current(PagesActivity.class) then looks up.
        kiosk.findViewById(R.id.book_preview).performClick();
        host.settle();
        host.current(PagesActivity.class);
    }

    @Test
    public void twoSelectedPapersAreDeletedWithTheirFiles() throws Exception {
        host = new AndroidHost();
        host.openNewestPaper();
        menu(host, R.id.menu_archive);
        // Opening and downloading the paper at position 1 leaves two downloaded papers, at
        // positions 0 and 1, for the deletion below.
        tap(host.current(ArchiveActivity.class).findViewById(R.id.kiosk_grid_view), 1);
        downloadShownPaper(1);
        menu(host, R.id.menu_archive);
        ArchiveActivity archive = host.current(ArchiveActivity.class);
        GridView grid = archive.findViewById(R.id.kiosk_grid_view);

        // The long click starts selection mode on item 0. While it lasts, the tap on item 1 adds
        // that item to the selection instead of opening it, which gives the count of 2 in the
        // title.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        tap(grid, 1);
        // The action mode is held in a private field and is read by reflection, so renaming that
        // field breaks this test.
        ActionMode selection = ReflectionHelpers.getField(archive, "mActionMode");
        assertEquals("2 " + archive.getString(R.string.items_selected), selection.getTitle());
        // The first item of the selection menu is the delete action. It opens a confirmation
        // dialog, which appears only after settle and is accepted with its positive button.
        selection.getMenu().performIdentifierAction(selection.getMenu().getItem(0).getItemId(), 0);
        host.settle();
        ((AlertDialog) AndroidHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        // Deletion is checked at four levels for both papers: the service's state, the row marker,
        // the stored page list and the folder on disk.
        for (int i = 0; i < 2; i++) {
            KioskArchivePaper paper = PaperApp.paperService.getPapers().get(i);
            assertFalse(DownloadState.isDownloaded(paper.getDownloadState()));
            assertEquals(View.INVISIBLE, grid.getChildAt(i).findViewById(R.id.kiosk_archive_download_state).getVisibility());
            assertEquals(0, PaperApp.paperService.getPages(paper.getPaperId(), true).length);
            assertFalse(paperFolder(paper).exists());
        }
    }

    @Test
    public void papersOlderThanDaysToKeepAreDeletedAtStartWhenAutomaticDeleteIsOn() throws Exception {
        // This catalogue adds a fourth, older paper at archive position 3, which is downloaded
        // here so that the automatic delete has something to remove.
        host = new AndroidHost("src/test/resources/catalogues/old-paper.xml");
        host.openNewestPaper();
        menu(host, R.id.menu_archive);
        tap(host.current(ArchiveActivity.class).findViewById(R.id.kiosk_grid_view), 3);
        downloadShownPaper(3);
        KioskArchivePaper old = PaperApp.paperService.getPapers().get(3);

        // With automatic delete off, a restart keeps the old paper downloaded. Turning it on makes
        // the next restart remove that paper and its folder, while the newest paper at position 0
        // stays.
        Preferences.AUTOMATIC_DELETE.setValue(host.app, false);
        restart(host);
        assertTrue(DownloadState.isDownloaded(PaperApp.paperService.getPapers().get(3).getDownloadState()));

        Preferences.AUTOMATIC_DELETE.setValue(host.app, true);
        restart(host);
        assertFalse(DownloadState.isDownloaded(PaperApp.paperService.getPapers().get(3).getDownloadState()));
        assertFalse(paperFolder(old).exists());
        assertTrue(DownloadState.isDownloaded(PaperApp.paperService.getPapers().get(0).getDownloadState()));
    }

    /** Leaves the app with back (twice on the newest paper's kiosk) and starts it again. */
    static void restart(AndroidHost host) {
        exit(host);
        host.launch(host.launcherIntent());
    }

    /** Leaves the app with back, twice on the newest paper's kiosk. */
    static void exit(AndroidHost host) {
        // Each pass presses back twice and then settles. The loop repeats until no screen is left,
        // so screens deeper in the stack are closed as well.
        while (host.current() != null) {
            host.current().onBackPressed();
            host.current().onBackPressed();
            host.settle();
        }
    }

    /** Taps the book on the kiosk screen and waits until the paper (index in the archive) is downloaded. */
    private void downloadShownPaper(int index) {
        host.current(KioskDetailsActivity.class).findViewById(R.id.book_preview).performClick();
        // Waits on the service's download state for that archive index, not on anything shown on
        // screen.
        host.waitFor("paper downloaded", () -> DownloadState.isDownloaded(PaperApp.paperService.getPapers().get(index).getDownloadState()));
        host.settle();
    }

    /** Picks an item of the screen's options menu as the user would. */
    static void menu(AndroidHost host, int itemId) {
        // The item is handed straight to onOptionsItemSelected, so no menu is opened on screen. A
        // fresh menu is built each time from the current screen.
        host.current().onOptionsItemSelected(menuItem(host.current(), itemId));
        host.settle();
    }

    /** An item of the options menu the screen makes. */
    static MenuItem menuItem(Activity activity, int itemId) {
        // The menu is filled by the screen's own onCreateOptionsMenu. findItem gives null when
        // that screen adds no item with this id.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(itemId);
    }

    private void tap(GridView grid, int position) {
        // Passes the child view, position and id, as the grid does for a real tap.
        // getChildAt(position) assumes the grid starts at position 0 and has that row laid out.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        host.settle();
    }

    private File paperFolder(KioskArchivePaper paper) {
        // Builds the folder path the same way the app does, from the download folder and the paper
        // id, so the checks can test whether it exists.
        return AssetUtil.paperFolder(AssetUtil.getDownloadFolder(host.app), paper.getPaperId());
    }
}

/*
 * Opens the newest paper's pages screen through AndroidHost.openNewestPaper and drives it with
 * swipes, taps and a rotation. It checks the footer text, the article screens, the high-res
 * prompt, and how a zoomed page scrolls. Each test builds its own host, optionally with its own
 * catalogue, and @After stops it. page() must run before a page is touched, because it also has
 * the host show that page's surface; swipeToNext calls it before each swipe. Taps are sent to the
 * pager as pairs of MotionEvents, so the pager and PanZoomView handle them as they would a finger.
 */
package be.pellatix.red.mobile.android.ipaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PaperDao;
import be.pellatix.red.mobile.android.ipaper.ui.ArticleViewActivity;
import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.PanZoomView;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.tile.TilesManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Read pages: the page pager with its interstitials, article taps, the high-res prompt, landscape spreads. */
@RunWith(FreshAppRunner.class)
public class PagesTest {

    /**
     * Footers read TODAY + " - p. N", or " - p. N & M" for a landscape spread.
     */
    static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

    private AndroidHost host;

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void swipesFromTheFirstPagePastAnInterstitial() throws Exception {
        host = new AndroidHost();
        PagesActivity pages = host.openNewestPaper();
        assertEquals(TODAY + " - p. 1", footer(pages));
        swipeToNext(pages);
        assertEquals(TODAY + " - p. 2", footer(pages));
        // The swipe after page 2 lands on an interstitial: the footer is hidden and the ad image
        // has a drawable. The next swipe reaches page 3.
        swipeToNext(pages);
        assertTrue(host.describe(), pages.findViewById(R.id.pages_footer).getVisibility() != View.VISIBLE);
        assertNotNull(((ImageView) pages.findViewById(R.id.ad_image)).getDrawable());
        host.swipe(pages.findViewById(R.id.pages_view_pager), 1);
        assertEquals(TODAY + " - p. 3", footer(pages));
    }

    @Test
    public void tappingAnArticleBoxOpensItAndAnEmptyPlaceShowsNoDetail() throws Exception {
        host = new AndroidHost();
        PagesActivity pages = host.openNewestPaper();
        PanZoomView page = page(host, pages);
        // A tap at the bottom centre, 5 px above the edge, hits no article box. The page's drawing
        // thread records this in showNoDetailIcon, which is read by reflection.
        tap(host, pages, page.getWidth() / 2f, page.getHeight() - 5f, 1);
        assertTrue(host.describe(), ReflectionHelpers.getField(ReflectionHelpers.getField(page, "thread"), "showNoDetailIcon"));
        // The pages screen must still be on top, since no article opened.
        host.current(PagesActivity.class);
        // A third of the way down page 1 lands in an article box, which opens that article; its
        // title is read from the page the article pager shows.
        tap(host, pages, page.getWidth() / 2f, page.getHeight() / 3f, 1);
        ArticleViewActivity article = host.current(ArticleViewActivity.class);
        assertEquals("Zorgsector zoekt 5.000 verpleegkundigen", text(shown(article, R.id.article_view_container), R.id.article_view_title));
        article.onBackPressed();
        host.settle();
        // Back from the article must return to page 1.
        assertEquals(TODAY + " - p. 1", footer(host.current(PagesActivity.class)));
    }

    @Test
    public void zoomingInOnAFastDownloadOffersTheFullDownload() throws Exception {
        host = new AndroidHost();
        PagesActivity pages = host.openNewestPaper();
        PanZoomView page = page(host, pages);
        // Two taps 100 ms apart at (100, 100) zoom in; on a fast-downloaded paper this must show
        // the inline offer of the full download.
        tap(host, pages, 100, 100, 2);
        TextView message = pages.findViewById(R.id.download_highres_message);
        assertEquals(host.describe(), pages.getString(R.string.download_full_inline_message), message.getText().toString());
        message.performClick();
        host.settle();
        ((AlertDialog) AndroidHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reads the download state from the database for the paper id the activity was started
        // with (0 if the extra is absent), until it reaches DOWNLOADED_FULL.
        host.waitFor("the full download", () -> PaperDao.getInstance(host.app).getDownloadState(pages.getIntent().getLongExtra("PAPER_ID", 0)) == DownloadState.DOWNLOADED_FULL);
        host.settle();
        // After the full download, the page must have all its high-res tiles and the offer must be
        // gone.
        assertTrue(page.isAllHighresLoaded());
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void landscapeShowsSpreadsWhoseRightPageOpensItsArticle() throws Exception {
        host = new AndroidHost();
        PagesActivity pages = host.openNewestPaper();
        // In landscape, page 1 still stands alone, and the next swipe shows pages 2 and 3 as one
        // spread.
        host.rotate("+land");
        assertEquals(TODAY + " - p. 1", footer(pages));
        swipeToNext(pages);
        assertEquals(TODAY + " - p. 2 & 3", footer(pages));
        PanZoomView spread = page(host, pages);
        // 0.7 of the spread's width lies in its right half, on page 3.
        tap(host, pages, spread.getWidth() * 0.7f, spread.getHeight() / 2f, 1);
        ArticleViewActivity article = host.current(ArticleViewActivity.class);
        // The article screen's page number carries only " - p. 3", without a date.
        assertEquals(" - p. 3", text(article.getWindow().getDecorView(), R.id.article_pagenumber));
        article.onBackPressed();
        host.settle();
        assertEquals(TODAY + " - p. 2 & 3", footer(host.current(PagesActivity.class)));
    }

    static String footer(PagesActivity pages) {
        return text(pages.getWindow().getDecorView(), R.id.pages_footer);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The view of the item on screen in the activity's pager of fragments. */
    static View shown(Activity activity, int pagerId) {
        ViewPager pager = activity.findViewById(pagerId);
        // Asks the adapter for the fragment at the current item and returns that fragment's view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** The page on screen, its surface shown (the host's part). */
    static PanZoomView page(AndroidHost host, PagesActivity pages) {
        ViewPager pager = pages.findViewById(R.id.pages_view_pager);
        // Cast to the pages adapter to reach the page fragment at the current item and its
        // PanZoomView.
        PanZoomView view = ((PagesActivity.PagesAdapter) pager.getAdapter()).getPagesFragment(pager.getCurrentItem()).getPanZoomView();
        host.showSurface(view);
        return view;
    }

    /** A finger tapping the pages screen at (x, y), once or more in quick succession. */
    static void tap(AndroidHost host, PagesActivity pages, float x, float y, int times) {
        View pager = pages.findViewById(R.id.pages_view_pager);
        // Each tap is a DOWN at time t and an UP 50 ms later at the same point, with taps 100 ms
        // apart. Two taps give DOWN at t, UP at t+50, DOWN at t+100 and UP at t+150.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < times; i++, t += 100) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Settling lets the taps' effects, such as an activity start, finish before the caller
        // looks.
        host.settle();
    }

    private void swipeToNext(PagesActivity pages) {
        // The current page's surface is shown before the swipe.
        page(host, pages);
        host.swipe(pages.findViewById(R.id.pages_view_pager), 1);
    }

    @Test
    public void aPageZoomedInToItsRightEdgePansBackUnderAFingerMovingRight() throws Exception {
        host = new AndroidHost();
        PagesActivity pages = host.openNewestPaper();
        swipeToNext(pages);
        PanZoomView page = page(host, pages);
        ViewPager pager = pages.findViewById(R.id.pages_view_pager);
        // Zooming in on page 2 lets swipes of 1 pan toward its right edge. The loop stops once
        // only rightward scrolling is allowed, with at most 10 swipes so it cannot run forever.
        tap(host, pages, 100, 100, 2);
        for (int i = 0; i < 10 && page.getAllowedDirectionToScroll() != PanZoomView.Direction.RIGHT; i++) {
            host.swipe(pager, 1);
        }
        assertEquals(PanZoomView.Direction.RIGHT, page.getAllowedDirectionToScroll());
        // A swipe of -1 must pan the zoomed page back rather than turn to page 1: the footer stays
        // at p. 2, and the allowed direction reads NONE.
        host.swipe(pager, -1);
        assertEquals(TODAY + " - p. 2", footer(pages));
        assertEquals(PanZoomView.Direction.NONE, page.getAllowedDirectionToScroll());
    }

    @Test
    public void aLargePagePreviewIsSampledDownForThePortraitScreen() throws Exception {
        // A catalogue from the test resources whose page previews are larger than the screen.
        host = new AndroidHost("src/test/resources/catalogues/large-pages.xml");
        PagesActivity pages = host.openNewestPaper();
        PanZoomView page = page(host, pages);
        // the preview is 650 x 910 pixels, the screen 320 x 470
        TilesManager tiles = ReflectionHelpers.getField(page, "tilesManager");
        // The decoded size, read from the private tilesManager, must be below the preview's own
        // size on both sides, and the message prints the size actually decoded.
        assertTrue("preview decoded " + tiles.getTotalWidth() + " x " + tiles.getTotalHeight(),
                tiles.getTotalWidth() < 650 && tiles.getTotalHeight() < 910);
    }
}

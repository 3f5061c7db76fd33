/*
 * Tests reading articles and photos and the overview screens, with the app talking to the host's
 * local backend. Each test gives the host field an AndroidHost, opens the newest paper and usually
 * taps the article box a third of the way down the first page. From there it swipes the article
 * pager, or pinches to open the overview, and checks the views found there. Some tests change what
 * the backend serves by registering more specific contexts on its HTTP server. The host must exist
 * before those contexts are added, and the paper XML must be changed before the paper is opened,
 * because the app reads whatever the backend returns at that moment. The shared view and tap
 * helpers come from PagesTest.
 */
package be.pellatix.red.mobile.android.ipaper;

import static be.pellatix.red.mobile.android.ipaper.PagesTest.TODAY;
import static be.pellatix.red.mobile.android.ipaper.PagesTest.footer;
import static be.pellatix.red.mobile.android.ipaper.PagesTest.page;
import static be.pellatix.red.mobile.android.ipaper.PagesTest.tap;
import static be.pellatix.red.mobile.android.ipaper.PagesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.ui.ArticleViewActivity;
import be.pellatix.red.mobile.android.ipaper.ui.AssetsViewActivity;
import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SemanticActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SettingsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.PanZoomView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;

/** Read articles and photos, and the overview of pages and articles. */
@RunWith(FreshAppRunner.class)
public class ArticlesTest {

    /**
     * Set by each test directly or through openFirstArticle, and stopped after every test.
     */
    private AndroidHost host;

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void readsAnArticleWithItsBodyAndPhoto() throws Exception {
        View article = shown(openFirstArticle());
        assertEquals("Arbeidsmarkt", text(article, R.id.article_view_top_title));
        assertEquals("Zorgsector zoekt 5.000 verpleegkundigen", text(article, R.id.article_view_title));
        assertEquals("An Peeters", text(article, R.id.article_view_author));
        Spanned body = (Spanned) ((TextView) article.findViewById(R.id.article_view_body_elements)).getText();
        // Collects the text of every bold span, each followed by a bar, and skips spans of other
        // styles. The expected value holds three bold runs: the dateline, the lead paragraph and
        // the intertitle.
        StringBuilder bold = new StringBuilder();
        for (StyleSpan span : body.getSpans(0, body.length(), StyleSpan.class)) {
            bold.append(span.getStyle() == Typeface.BOLD ? body.subSequence(body.getSpanStart(span), body.getSpanEnd(span)) + "|" : "");
        }
        assertEquals("Brussel - |Ziekenhuizen en woonzorgcentra vinden moeilijk personeel.\n\n|Zij-instromers welkom\n|", bold.toString());
        assertTrue(body.toString(), body.toString().endsWith("stijgen. Vooral in de nachtdiensten is het tekort groot.\n\n"
                + "Zij-instromers welkom\nWie een andere opleiding heeft, kan via een betaald traject alsnog verpleegkundige worden."));
        assertNotNull(((ImageView) article.findViewById(R.id.article_view_photo)).getDrawable());
        assertEquals(View.GONE, article.findViewById(R.id.article_view_nb_photos_container).getVisibility());
    }

    @Test
    public void swipesPastAnInterstitialAndAnArticleAdToAWebArticleAndBackToItsPage() throws Exception {
        ArticleViewActivity articles = openFirstArticle();
        ViewPager pager = articles.findViewById(R.id.article_view_container);
        // In the default paper, three swipes from the first article reach the interstitial. There
        // the date and page footer is hidden and an ad image is shown.
        for (int i = 0; i < 3; i++) {
            host.swipe(pager, 1);
        }
        assertEquals(View.GONE, articles.findViewById(R.id.article_date_and_page_number).getVisibility());
        assertNotNull(((ImageView) shown(articles).findViewById(R.id.ad_image)).getDrawable());
        // The fourth swipe reaches the article ad titled Advertentie, whose single ad must show
        // its image.
        host.swipe(pager, 1);
        assertEquals("Advertentie", text(shown(articles), R.id.article_view_title));
        ViewGroup ad = (ViewGroup) ((ViewGroup) shown(articles).findViewById(R.id.article_advertisement_container)).getChildAt(0);
        assertEquals(1, ad.getChildCount());
        assertEquals(View.VISIBLE, ad.getChildAt(0).getVisibility());
        assertNotNull(((ImageView) ad.getChildAt(0)).getDrawable());
        // The fifth swipe reaches the web article. Its URL is the backend base plus the page path,
        // with the uaid query set to the stored RANDOM_ID preference.
        host.swipe(pager, 1);
        WebView web = shown(articles).findViewById(R.id.article_puzzle_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(host.backend.baseUrl() + "/web/sollicitatiebrief.html?uaid=" + Preferences.RANDOM_ID.getValueAsString(articles),
                shadowOf(web).getLastLoadedUrl());
        // Back from the web article returns to the pages screen on that article's page, page 3.
        articles.onBackPressed();
        host.settle();
        assertEquals(TODAY + " - p. 3", footer(host.current(PagesActivity.class)));
    }

    @Test
    public void photoOpensFullScreenAndOneThatFailsIsUnavailable() throws Exception {
        ArticleViewActivity articles = openFirstArticle();
        shown(articles).findViewById(R.id.article_view_photo_container).performClick();
        host.settle();
        AssetsViewActivity photos = host.current(AssetsViewActivity.class);
        ImageView photo = shown(photos).findViewById(R.id.assets_fragment_image);
        assertNotNull(photo.getDrawable());
        assertEquals(View.GONE, photos.findViewById(R.id.assets_view_text).getVisibility());
        photo.performClick();
        assertEquals("Een verpleegkundige aan het werk.\nFoto Vacature", text(photos.getWindow().getDecorView(), R.id.assets_view_text));
        assertTrue(photos.getSupportActionBar().isShowing());
        photos.onBackPressed();
        host.settle();
        // The HTTP server routes each request to the context with the longest matching path
        // prefix, so from now on every asset of paper 1003 gets a 404 with no body. It is
        // registered only after the first full-screen view, so the first load succeeds and the
        // second open must fetch again and fail.
        host.backend.httpServer().createContext("/paper/1003/assets/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        shown(articles).findViewById(R.id.article_view_photo_container).performClick();
        host.settle();
        View failed = shown(host.current(AssetsViewActivity.class));
        // On the failed load the text placeholder is shown and the image view is hidden.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.assets_fragment_text).getVisibility());
        assertEquals(View.GONE, failed.findViewById(R.id.assets_fragment_image).getVisibility());
    }

    @Test
    public void pageOverviewClosesOnTheBackgroundAndShowsTheChosenPage() throws Exception {
        host = new AndroidHost();
        PagesActivity pages = host.openNewestPaper();
        View pager = pages.findViewById(R.id.pages_view_pager);
        // The current page view only sets the pinch size. The touches go to the pager, so its own
        // touch handling sees the gesture.
        pinch(pager, page(host, pages));
        SemanticActivity overview = host.current(SemanticActivity.class);
        // Tapping the overview background closes it and leaves the pages screen on the page it
        // showed, page 1.
        overview.findViewById(R.id.semantic_root).performClick();
        host.settle();
        assertEquals(TODAY + " - p. 1", footer(host.current(PagesActivity.class)));
        pinch(pager, page(host, pages));
        overview = host.current(SemanticActivity.class);
        RecyclerView buttons = overview.findViewById(R.id.buttons_recycler_view);
        // Section button 1 is Opleiding. Choosing it moves the strip, where item 3 holds page 5 on
        // its right side, and tapping that page opens page 5.
        buttons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button).performClick();
        host.settle();
        RecyclerView strip = overview.findViewById(R.id.elements_recycler_view);
        View page5 = ((LinearLayoutManager) strip.getLayoutManager()).findViewByPosition(3).findViewById(R.id.right_page);
        assertEquals("5", text(page5, R.id.page_number));
        assertEquals("Opleiding", text(page5, R.id.section_label));
        page5.findViewById(R.id.image).performClick();
        host.settle();
        assertEquals(TODAY + " - p. 5", footer(host.current(PagesActivity.class)));
    }

    @Test
    public void articleOverviewShowsTheChosenArticle() throws Exception {
        ArticleViewActivity articles = openFirstArticle();
        pinch(articles.findViewById(R.id.article_view_container), shown(articles).findViewById(R.id.article_view_scrollview));
        RecyclerView strip = host.current(SemanticActivity.class).findViewById(R.id.elements_recycler_view);
        // Item 1 of the article strip is the article titled In dit nummer, which the article
        // screen then shows.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals("In dit nummer", text(shown(host.current(ArticleViewActivity.class)), R.id.article_view_title));
    }

    @Test
    public void fontSizeSetInSettingsResizesTheArticle() throws Exception {
        ArticleViewActivity articles = openFirstArticle();
        // The same TextView is checked before and after, so the new size must reach the article
        // view that is already open, not only new ones.
        TextView body = shown(articles).findViewById(R.id.article_view_body_elements);
        assertEquals(17.5f, body.getTextSize(), 0.01f);
        shadowOf(articles).clickMenuItem(R.id.menu_settings);
        host.settle();
        ListView settings = host.current(SettingsActivity.class).getListView();
        for (int i = 0; i < settings.getCount(); i++) {
            // Scans every settings row and clicks the one whose preference key is
            // FONT_SIZE_PERCENTAGE. This assumes that row is laid out as a child of the list.
            if ("FONT_SIZE_PERCENTAGE".equals(((Preference) settings.getItemAtPosition(i)).getKey())) {
                settings.performItemClick(settings.getChildAt(i), i, settings.getItemIdAtPosition(i));
            }
        }
        AlertDialog dialog = (AlertDialog) AndroidHost.dialog();
        ((SeekBar) dialog.findViewById(R.id.font_size_slider)).setProgress(80);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.current().onBackPressed();
        host.settle();
        assertEquals(21f, body.getTextSize(), 0.01f);
    }

    /** The first article of the newest paper, opened by tapping its box on the first page. */
    private ArticleViewActivity openFirstArticle() throws Exception {
        host = new AndroidHost();
        // Creates the host here, so tests that start with openFirstArticle must not create their
        // own.
        return tapArticle(host.openNewestPaper());
    }

    private static View shown(Activity activity) {
        // Asset screens and article screens keep their pagers under different ids, so the id is
        // chosen by the type of screen.
        return PagesTest.shown(activity, activity instanceof AssetsViewActivity ? R.id.assets_view_container : R.id.article_view_container);
    }

    /** Two fingers pinching together on the view, touching the screen through the pager. */
    private void pinch(View pager, View view) {
        long t = SystemClock.uptimeMillis();
        // Each finger starts 10 pixels in from opposite corners of the view, because the distance
        // from the centre is the half size minus 10. For a 400 by 300 view the centre is (200,
        // 150), the distance (190, 140), and the fingers start at (10, 10) and (390, 290).
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, dx = cx - 10, dy = cy - 10;
        // Puts pointer index 1 into the action, so the POINTER_DOWN and POINTER_UP events below
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pager.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, dx, dy));
        pager.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, cx, cy, dx, dy));
        // Twelve moves, 10 ms apart, shrink the distance by 5 percent each, down to 40 percent. In
        // the 400 by 300 example the fingers end at (124, 94) and (276, 206).
        for (int i = 1; i <= 12; i++) {
            float f = 1 - i * 0.05f;
            pager.dispatchTouchEvent(fingers(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, 2, cx, cy, dx * f, dy * f));
        }
        // The second finger lifts before the first, as in a real pinch, and both lift at the last
        // position of the moves.
        pager.dispatchTouchEvent(fingers(t, t + 140, MotionEvent.ACTION_POINTER_UP | second, 2, cx, cy, dx * 0.4f, dy * 0.4f));
        pager.dispatchTouchEvent(fingers(t, t + 150, MotionEvent.ACTION_UP, 1, cx, cy, dx * 0.4f, dy * 0.4f));
        host.settle();
    }

    /** A touch of one or two fingers, at the centre minus and plus the distance. */
    private static MotionEvent fingers(long down, long time, int action, int count, float cx, float cy, float dx, float dy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits at the centre minus the distance and pointer 1 at the centre plus it,
            // so the two fingers are mirrored about the centre.
            coords[i].x = i == 0 ? cx - dx : cx + dx;
            coords[i].y = i == 0 ? cy - dy : cy + dy;
        }
        // Fixed values are used for meta state, button state, device, edge flags and flags, with a
        // precision of 1 on both axes; the source is marked as a touchscreen.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pageOverviewOfTheLastPageBeforeAnInterstitialSelectsItsSection() throws Exception {
        // pages 1 and 2, the interstitial after page 2, pages 3 to 6, the interstitial after page 6
        PagesActivity pages = swipePastTheInterstitial("src/test/resources/catalogues/last-interstitial.xml", 6);
        assertEquals(TODAY + " - p. 6", footer(pages));
        pinch(pages.findViewById(R.id.pages_view_pager), page(host, pages));
        assertSecondSectionSelected();
    }

    @Test
    public void articleOverviewOfTheLastPageOfAFivePagePaperSelectsItsSection() throws Exception {
        // pages 1 and 2, the interstitial after page 2, pages 3 to 5
        PagesActivity pages = swipePastTheInterstitial("src/test/resources/catalogues/odd-pages.xml", 5);
        assertEquals(TODAY + " - p. 5", footer(pages));
        ArticleViewActivity articles = tapArticle(pages);
        // With these swipes the tap lands on the article Avondonderwijs wint aan populariteit on
        // page 5, and its overview must select the section of that page.
        assertEquals("Avondonderwijs wint aan populariteit", text(shown(articles), R.id.article_view_title));
        pinch(articles.findViewById(R.id.article_view_container), shown(articles).findViewById(R.id.article_view_scrollview));
        assertSecondSectionSelected();
    }

    /**
     * The newest paper of a catalogue variant with an interstitial after page 2, swiped on as many
     * times; the interstitial shows no page.
     */
    private PagesActivity swipePastTheInterstitial(String catalogue, int swipes) throws Exception {
        host = new AndroidHost(catalogue);
        PagesActivity pages = host.openNewestPaper();
        for (int item = 0; item < swipes; item++) {
            // Pager item 2 is the interstitial, which shows no page, so page() is called only on
            // the other items. In last-interstitial.xml, six swipes pass items 0 to 5 (p1, p2,
            // interstitial, p3, p4, p5) and stop on item 6, page 6.
            if (item != 2) {
                page(host, pages);
            }
            host.swipe(pages.findViewById(R.id.pages_view_pager), 1);
        }
        return pages;
    }

    /** The overview on screen has its second section button, Opleiding, selected. */
    private void assertSecondSectionSelected() {
        RecyclerView buttons = host.current(SemanticActivity.class).findViewById(R.id.buttons_recycler_view);
        View opleiding = buttons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button);
        assertEquals("Opleiding", ((TextView) opleiding).getText().toString());
        assertTrue(opleiding.isSelected());
    }

    @Test
    public void timeOnTheFirstArticleIsTrackedWhenSwipingToTheNext() throws Exception {
        ArticleViewActivity articles = openFirstArticle();
        // A single swipe away from the first article must produce exactly one reading-time hit.
        host.swipe(articles.findViewById(R.id.article_view_container), 1);
        assertEquals(1, readingTimes());
    }

    @Test
    public void twoAdsOfOneImageInAnArticleEachShowIt() throws Exception {
        host = new AndroidHost();
        // Copies the first articleAd element, from its opening tag to the first closing tag, and
        // puts the copy right after it. The ad article then holds two ads with the same image.
        // This must happen before the paper is opened, so the app downloads the changed XML.
        servePaper(paper -> {
            String ad = paper.substring(paper.indexOf("<articleAd "), paper.indexOf("</articleAd>") + "</articleAd>".length());
            return paper.replace(ad, ad + ad);
        });
        ArticleViewActivity articles = tapArticle(host.openNewestPaper());
        ViewPager pager = articles.findViewById(R.id.article_view_container);
        // As in the default paper, four swipes reach the article ad.
        for (int i = 0; i < 4; i++) {
            host.swipe(pager, 1);
        }
        assertEquals("Advertentie", text(shown(articles), R.id.article_view_title));
        ViewGroup ads = shown(articles).findViewById(R.id.article_advertisement_container);
        assertEquals(2, ads.getChildCount());
        for (int i = 0; i < ads.getChildCount(); i++) {
            ViewGroup ad = (ViewGroup) ads.getChildAt(i);
            assertEquals(1, ad.getChildCount());
            assertEquals(View.VISIBLE, ad.getChildAt(0).getVisibility());
            assertNotNull(((ImageView) ad.getChildAt(0)).getDrawable());
        }
    }

    @Test
    public void anAdStillLoadingInAReusedOverviewCellLeavesTheNextArticlesPhoto() throws Exception {
        host = new AndroidHost();
        // the ad article without a title: its overview cell shows the ad image
        servePaper(paper -> paper.replace("<title>Advertentie</title>", ""));
        ArticleViewActivity articles = tapArticle(host.openNewestPaper());
        String paper = read(host.backend.baseUrl() + "/paper/1003.xml");
        // The first previewUrl in the served XML is taken as the ad image. Its bytes are fetched
        // now, before the handler below takes over that path.
        String adUrl = paper.substring(paper.indexOf("<previewUrl>") + "<previewUrl>".length(), paper.indexOf("</previewUrl>"));
        byte[] adImage = readBytes(adUrl);
        CountDownLatch adAnswer = new CountDownLatch(1);
        AtomicBoolean adServed = new AtomicBoolean();
        // The handler waits up to 60 seconds for the latch, then serves the image and records that
        // it was served. This keeps the ad's image load running while the cell is rebound.
        host.backend.httpServer().createContext(new URL(adUrl).getPath(), exchange -> {
            try {
                adAnswer.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, adImage.length);
            exchange.getResponseBody().write(adImage);
            exchange.close();
            adServed.set(true);
        });
        pinch(articles.findViewById(R.id.article_view_container), shown(articles).findViewById(R.id.article_view_scrollview));
        RecyclerView strip = host.current(SemanticActivity.class).findViewById(R.id.elements_recycler_view);
        RecyclerView.ViewHolder cell = strip.findViewHolderForAdapterPosition(0);
        ImageView photo = cell.itemView.findViewById(R.id.photo);
        // the cell reused for the ad article (its image held back), then for the first article again
        strip.getAdapter().bindViewHolder(cell, 3);
        host.settle();
        strip.getAdapter().bindViewHolder(cell, 0);
        Drawable articlePhoto = photo.getDrawable();
        assertNotNull(articlePhoto);
        adAnswer.countDown();
        // The served flag alone is not enough, because the image loader still finishes its display
        // work after the response. Its executors must be idle too before the photo is checked.
        host.waitFor("the ad's load to end", () -> adServed.get() && imageLoaderIdle());
        host.settle();
        // The late ad load must not have replaced the article photo that the reused cell now
        // shows.
        assertEquals(articlePhoto, photo.getDrawable());
    }

    /** The reading-time hits of articles that the tracker kept. */
    private static int readingTimes() {
        // Reads the tracker's private hits list by reflection. String.valueOf turns a hit with no
        // event action into the text null, so such hits are counted as zero instead of failing.
        List<Map<String, String>> hits = ReflectionHelpers.getField(PaperApp.getTracker(), "hits");
        int count = 0;
        for (Map<String, String> hit : hits) {
            count += String.valueOf(hit.get("&ea")).endsWith("artikel leestijd") ? 1 : 0;
        }
        return count;
    }

    /** The newest paper's XML as the backend serves it, changed. */
    private void servePaper(UnaryOperator<String> change) throws Exception {
        // Fetches the current XML from the backend, applies the change once, and serves the fixed
        // bytes at the exact paper path. That context has the longest matching prefix, so it wins
        // over the backend's own.
        byte[] body = change.apply(read(host.backend.baseUrl() + "/paper/1003.xml")).getBytes(StandardCharsets.UTF_8);
        host.backend.httpServer().createContext("/paper/1003.xml", exchange -> {
            // The request body is read to the end before the response is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static String read(String url) throws Exception {
        return new String(readBytes(url), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The article opened by tapping the box a third down the middle of the page shown. */
    private ArticleViewActivity tapArticle(PagesActivity pages) {
        PanZoomView page = page(host, pages);
        // The tap is at half the page width and a third of its height, on the first article's box
        // in the default paper.
        tap(host, pages, page.getWidth() / 2f, page.getHeight() / 3f, 1);
        return host.current(ArticleViewActivity.class);
    }

    /** The image loader has no load running or waiting. */
    private static boolean imageLoaderIdle() {
        // Reads the Universal Image Loader's private engine and its three executors by reflection;
        // any renamed field makes this fail. The loader counts as idle only when none of them has
        // a running task or a queued one.
        Object engine = ReflectionHelpers.getField(ImageLoader.getInstance(), "engine");
        for (String name : new String[] { "taskDistributor", "taskExecutor", "taskExecutorForCachedImages" }) {
            ThreadPoolExecutor executor = ReflectionHelpers.getField(engine, name);
            if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void webArticleRestoredFromItsSavedStateShowsItsPage() throws Exception {
        ArticleViewActivity articles = openFirstArticle();
        ViewPager pager = articles.findViewById(R.id.article_view_container);
        // Five swipes reach the web article, as in the swipe test above.
        for (int i = 0; i < 5; i++) {
            host.swipe(pager, 1);
        }
        Bundle state = PaymentTest.parceledState(articles);
        // A new activity is built from the same intent and set up with the saved state. It must
        // restore the web article on its own, with the same URL and user id.
        ArticleViewActivity restored = Robolectric.buildActivity(ArticleViewActivity.class, articles.getIntent()).setup(state).get();
        host.settle();
        WebView web = shown(restored).findViewById(R.id.article_puzzle_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(host.backend.baseUrl() + "/web/sollicitatiebrief.html?uaid=" + Preferences.RANDOM_ID.getValueAsString(restored),
                shadowOf(web).getLastLoadedUrl());
    }
}

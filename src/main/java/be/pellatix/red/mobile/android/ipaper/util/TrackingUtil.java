/*
 * Routes app analytics through one facade: each public track method fixes a category and a label
 * format and forwards to GoogleAnalyticsUtil and KruxUtil, and page views also go to ComScoreUtil.
 * Most event methods funnel into the two trackEvent overloads, so a change there affects nearly
 * every category. trackEdition and trackPage call the helpers directly instead. init passes the
 * Application to ComScoreUtil and KruxUtil only.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.app.Application;

import be.pellatix.red.mobile.android.ipaper.dto.ArticleDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;

public class TrackingUtil {

    /**
     * Article actions, grouped by prefix like the rest. Each constant's text is itself the action
     * value passed on, so rewording one changes what the tracking helpers receive.
     */
    public static final String ARTICLE_OPENED_BY_TAPPING = "artikel openen door tappen op pagina view";
    public static final String ARTICLE_SWIPE_TO_ARTICLE_LANDSCAPE = "swipe naar artikel in text view landscape";
    public static final String ARTICLE_SWIPE_TO_ARTICLE_PORTRAIT = "swipe naar artikel in text view portrait";

    public static final String ARTICLE_PHOTO_OPENED_FULL_SCREEN = "foto openen in fullscreen";

    public static final String PAGE_LANDSCAPE_SWIPE_NEW_PAGE = "landscape swipen naar nieuwe pagina in pagina view";
    public static final String PAGE_PORTRAIT_SWIPE_NEW_PAGE = "portrait swipen naar nieuwe pagina in pagina view";

    /**
     * Ad actions; trackAds pairs an action with a LANDSCAPE or PORTRAIT label.
     */
    public static final String ADS_POST_SPLASH_IMPRESSION = "PostSplash impression";
    public static final String ADS_SPLASH_IMPRESSION = "Splash impression";
    public static final String ADS_INTERSTITIAL_IMPRESSION = "Interstitial impression";
    public static final String ADS_INTERSTITIAL_CLICK = "Interstitial click";
    public static final String ADS_SWIPEINTERSTITIAL_IMPRESSION = "SwipeInterstitial impression";
    public static final String ADS_SWIPEINTERSTITIAL_CLICK = "SwipeInterstitial click";

    /**
     * Settings actions; the last two are the labels trackAutomaticDelete chooses between under
     * SETTINGS_AUTOMATIC_DELETE.
     */
    public static final String SETTINGS_ADJUST_FONT_SIZE = "Aanpassen textsize";
    public static final String SETTINGS_READ_ABOUT_SCREEN = "Lezen van about scherm";
    public static final String SETTINGS_AUTOMATIC_DELETE = "Automatisch opkuisen";
    public static final String SETTINGS_AUTOMATIC_DELETE_FAIL = "Downloads niet verwijderen";
    public static final String SETTINGS_AUTOMATIC_DELETE_SUCCESS = "Downloads verwijderen";

    public static final String DOWNLOAD_PAPER_FULL = "Download krant dadelijke volledig";
    public static final String DOWNLOAD_PAPER_FAST = "Download krant snel";
    public static final String DOWNLOAD_PAPER_FULL_AFTER_FAST = "Download krant volledig na snel";
    public static final String DOWNLOAD_PAPER_FAILED = "Download van een krant gefaald";

    /**
     * Timing actions; trackTiming sends the duration as the label text.
     */
    public static final String TIMING_PORTRAIT_PAGE_READ_TIME = "portrait pagina leestijd";
    public static final String TIMING_LANDSCAPE_PAGE_READ_TIME = "landscape pagina leestijd";
    public static final String TIMING_PORTRAIT_ASSET_READ_TIME = "portrait asset leestijd";
    public static final String TIMING_LANDSCAPE_ASSET_READ_TIME = "landscape asset leestijd";
    public static final String TIMING_LANDSCAPE_ARTICLE_READ_TIME = "landscape artikel leestijd";
    public static final String TIMING_PORTRAIT_ARTICLE_READ_TIME = "portrait artikel leestijd";
    public static final String TIMING_LANDSCAPE_INTERSTITIAL_READ_TIME = "landscape interstitial leestijd";
    public static final String TIMING_PORTRAIT_INTERSTITIAL_READ_TIME = "portrait interstitial leestijd";
    public static final String TIMING_LANDSCAPE_SWIPEINTERSTITIAL_READ_TIME = "landscape swipeInterstitial leestijd";
    public static final String TIMING_PORTRAIT_SWIPEINTERSTITIAL_READ_TIME = "portrait swipeInterstitial leestijd";
    public static final String TIMING_PAPER_DOWNLOAD_SUCCESS_TIME_FAST = "Downloadtijd van een krant succesvol fast";
    public static final String TIMING_PAPER_DOWNLOAD_SUCCESS_TIME_FULL = "Downloadtijd van een krant succesvol full";
    public static final String TIMING_PAPER_DOWNLOAD_FAILED_TIME = "Downloadtijd van een krant gefaald";
    public static final String TIMING_PAPER_DOWNLOAD_CANCEL_TIME = "Downloadtijd van een krant annulatie";

    public static final String UPDATES_DOWNLOAD_LARGE_UPDATE = "download van een large update";
    public static final String UPDATES_RECEIVE_LARGE_UPDATE_MESSAGE = "ontvangen van een large update message";
    public static final String UPDATES_USER_IGNORES_NEW_APP_VERSION = "Gebruiker negeert melding over nieuwe versie van de app";

    public static final String LIBRARY_OPEN_OLD_PAPER = "Openen van oude krant";
    public static final String LIBRARY_OPEN_CURRENT_PAPER = "Openen van huidige krant";

    public static final String EDITION_SET_EDITION_AT_STARTUP = "Zet regio bij opstart";
    public static final String EDITION_CHANGE_EDITION = "Verzet editie";

    /**
     * Category names used as the first argument of trackEvent or GoogleAnalyticsUtil.track. They
     * are private, so callers reach them through the matching track method.
     */
    private static final String PAGE_CATEGORY = "PagesView";
    private static final String ARTICLE_CATEGORY = "ArticleView";
    private static final String ADS_CATEGORY = "Ads";
    private static final String SETTINGS_CATEGORY = "Settings";
    private static final String DOWNLOAD_CATEGORY = "Download";
    private static final String TIMING_CATEGORY = "Timing";
    private static final String UPDATE_CATEGORY = "Updates";
    private static final String LIBRARY_CATEGORY = "Bibliotheek";
    private static final String EDITION_CATEGORY = "Edities";
    private static final String SUBSCRIPTION_CATEGORY = "Abonnement";

    /**
     * Start of the page-view ids built in trackOpenPaperPageView.
     */
    private static final String PREFIX_PAGE_VIEW = "page";
    /**
     * Label for events that carry no detail, such as library and subscription actions.
     */
    private static final String EMPTY_LABEL = "";
    private static final long EMPTY_VALUE = -1;

    private TrackingUtil() {
    }

    /**
     * Passes the Application to ComScoreUtil and KruxUtil; GoogleAnalyticsUtil gets no init call
     * here.
     */
    public static void init(final Application application) {
        ComScoreUtil.init(application);
        KruxUtil.init(application);
    }

    /**
     * Builds an id like 'page-pub-ed03-12' for publication 'pub', edition 'ed', index 3 and page
     * 12. The index is zero-padded to two digits and joined to the edition with no dash, and the
     * result goes to all three helpers through trackPage.
     */
    public static void trackOpenPaperPageView(final String publicationName, final String edition, final int index, final int pageNumber) {
        final String pageView = PREFIX_PAGE_VIEW + "-" + publicationName + '-' + edition + String.format("%02d", index) + '-' + pageNumber;
        trackPage(pageView, publicationName);
    }

    public static void trackPageEvent(final String action, final String label) {
        trackEvent(PAGE_CATEGORY, action, label);
    }

    public static void trackArticleView(final String action, final String label) {
        trackEvent(ARTICLE_CATEGORY, action, label);
    }

    /**
     * Also hands the article itself to KruxUtil before the regular event.
     */
    public static void trackArticleView(final String action, final String label, final ArticleDto article) {
        KruxUtil.track(article);
        trackEvent(ARTICLE_CATEGORY, action, label);
    }

    /**
     * The orientation becomes the label, either LANDSCAPE or PORTRAIT.
     */
    public static void trackAds(final String action, final boolean isLandscape) {
        if (isLandscape) {
            trackEvent(ADS_CATEGORY, action, "LANDSCAPE");
        } else {
            trackEvent(ADS_CATEGORY, action, "PORTRAIT");
        }
    }

    public static void trackUpdates(final String action, final String version) {
        trackEvent(UPDATE_CATEGORY, action, version);
    }

    /**
     * Sends the empty label when no version is known.
     */
    public static void trackUpdates(final String action) {
        trackUpdates(action, EMPTY_LABEL);
    }

    /**
     * The duration travels as its decimal text in the label, so 42 becomes '42'; no value argument
     * is sent.
     */
    public static void trackTiming(final String action, final int duration) {
        trackEvent(TIMING_CATEGORY, action, String.valueOf(duration));
    }

    public static void trackDownload(final String action, final String name) {
        trackEvent(DOWNLOAD_CATEGORY, action, name);
    }

    /**
     * Unlike the other category methods, this one skips trackEvent: KruxUtil gets a dedicated
     * edition call that also receives the publication name.
     */
    public static void trackEdition(final String action, final String edition, final String publicationName) {
        GoogleAnalyticsUtil.track(EDITION_CATEGORY, action, edition);
        KruxUtil.trackEdition(action, edition, publicationName);
    }

    public static void trackSubscription(final String action) {
        trackEvent(SUBSCRIPTION_CATEGORY, action, EMPTY_LABEL);
    }

    public static void trackLibrary(final String action) {
        trackEvent(LIBRARY_CATEGORY, action, EMPTY_LABEL);
    }

    public static void trackSettings(final String action, final int value) {
        trackEvent(SETTINGS_CATEGORY, action, String.valueOf(value));
    }

    public static void trackSettings(final String action) {
        trackEvent(SETTINGS_CATEGORY, action, EMPTY_LABEL);
    }

    /**
     * The only caller of the four-argument trackEvent here. The action is
     * SETTINGS_AUTOMATIC_DELETE, the label is SUCCESS when value is true and FAIL otherwise, and
     * the value is always 1.
     */
    public static void trackAutomaticDelete(final boolean value) {
        trackEvent(SETTINGS_CATEGORY, SETTINGS_AUTOMATIC_DELETE, value
                ? SETTINGS_AUTOMATIC_DELETE_SUCCESS
                : SETTINGS_AUTOMATIC_DELETE_FAIL, 1);
    }

    /**
     * KruxUtil receives only the action and label, so the category and value never reach it.
     */
    public static void trackEvent(final String category, final String action, final String label, final long value) {
        GoogleAnalyticsUtil.track(category, action, label, value);
        KruxUtil.trackEvent(action, label);
    }

    public static void trackEvent(final String category, final String action, final String label) {
        GoogleAnalyticsUtil.track(category, action, label);
        KruxUtil.trackEvent(action, label);
    }

    /**
     * Page ids go to all three helpers, and ComScoreUtil also gets the publication name.
     */
    private static void trackPage(final String pageId, final String publicationName) {
        GoogleAnalyticsUtil.track(pageId);
        ComScoreUtil.track(pageId, publicationName);
        KruxUtil.track(pageId);
    }

    /**
     * Delegates entirely to GoogleAnalyticsUtil and returns its timer; what gets measured or reset
     * is decided there.
     */
    public static TimerUtil.Timer trackElapsedTime(final TimerUtil.Timer stopwatch, final boolean trackTime, final ViewElement viewElement, final boolean landscapeMode,
      final boolean afterRotation) {
        return GoogleAnalyticsUtil.trackElapsedTime(stopwatch, trackTime, viewElement, landscapeMode, afterRotation);
    }
}

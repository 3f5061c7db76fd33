/*
 * Defines the key names for content-tracking attributes and builds the user and page attribute
 * bundles that go with them.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.app.Application;
import android.os.Bundle;

import be.pellatix.red.mobile.android.ipaper.dto.ArticleDto;

public class KruxUtil {

    /* Krux keys */
    private static final String KEY_CONTENT_ID = "ua_contentID";
    /**
     * Every key shares the ua_ prefix; only the access-type and brand keys are filled in by the
     * bundle builders below.
     */
    private static final String KEY_NAVIGATION_ID = "ua_navigationID";
    private static final String KEY_NAVIGATION_PATH = "ua_navigation_path";
    private static final String KEY_BRAND_ID = "ua_brandID";
    private static final String KEY_ACCESS_TYPE = "ua_accessType";
    private static final String KEY_PAGE_TYPE = "ua_pageType";
    private static final String KEY_CONTENT_REGION = "ua_content_region";
    private static final String KEY_AUTHOR = "ua_assetAuthor";
    private static final String KEY_PUBLICATION_DATE = "ua_assetPublicationDate";
    private static final String KEY_NUMBER_OF_CHARS = "ua_numberOfChars";
    private static final String KEY_CONTENT_MOVIESOURCE = "ua_content_moviesource";
    private static final String KEY_NAVIGATION = "ua_navigation";

    private static final String KRUX_ID = "";

    public static void init(Application application) {
    }

    public static void track(String paperTitle) {
    }

    public static void trackEdition(String editionTitle, String navigationId, String navigationPath) {
    }

    public static void track(ArticleDto article) {
    }

    public static void trackEvent(String type, String param) {
    }

    /**
     * The user bundle always carries the access type, fixed to PAID.
     */
    private static Bundle getUserAttributes() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ACCESS_TYPE, "PAID");
        return bundle;
    }

    /**
     * The page bundle carries only the brand id under its key, taken from KRUX_ID.
     */
    private static Bundle getPageAttributes() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BRAND_ID, KRUX_ID);
        return bundle;
    }
}

package be.pellatix.red.mobile.android.ipaper.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Shared WebView settings for the in-app web pages.
 */
public final class WebViewUtil {

    private WebViewUtil() {
        // util class
    }

    /**
     * Enables JavaScript and DOM storage, which the sign-in and web pages need.
     *
     * @param webView the web view to configure
     * @param fitToWindow true for a browser window that shows any page (InAppWebActivity): the
     *            page is laid out at its own width, shown zoomed out to fit the window and can be
     *            pinch-zoomed. False keeps the page at device width without zoom, as for the
     *            sign-in form.
     */
    public static void configureWebViewSettings(WebView webView, boolean fitToWindow) {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(fitToWindow);
        settings.setLoadWithOverviewMode(fitToWindow);
        settings.setSupportZoom(fitToWindow);
        settings.setBuiltInZoomControls(fitToWindow);
        settings.setDisplayZoomControls(false);
    }
}

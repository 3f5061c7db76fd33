/*
 * Column names for interstitial position rows; InterstitialDao treats ID as the position key,
 * DMZ_ID as the interstitial id shared between positions, and a null AFTER_SWIPE as a page
 * interstitial.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface InterstitialColumns {

    String ID = "interstitial_id";
    String DMZ_ID = "interstitial_dmz_id";
    String PAPER_ID = "interstitial_paper_id";
    String PAGE_ID = "interstitial_page_id";
    String AFTER_SWIPE = "interstitial_after_swipe";
    String PLACEMENT = "interstitial_placement";
}

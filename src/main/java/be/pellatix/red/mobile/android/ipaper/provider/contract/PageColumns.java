/*
 * Column names for page rows of a paper; PageDao lists pages by PAPER_ID ordered by SORT_NR and
 * deletes them by PAPER_ID.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface PageColumns {

    String ID = "page_id";
    String PAPER_ID = "page_paper_id";
    String HIGHRES_URL = "page_highres_url";
    String DMZ_ID = "page_dmz_id";
    String NR = "page_nr";
    String ORIGINAL_WIDTH = "page_original_width";
    String ORIGINAL_HEIGHT = "page_original_height";
    String SORT_NR = "page_sort_nr";
    String SECTION = "page_section";
}

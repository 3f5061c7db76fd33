/*
 * Column names for book rows, which tie a paper and a section to a first page and carry thumbnail
 * and preview URLs.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface BookColumns {

    String ID = "book_id";
    String THUMB_URL = "book_thumb_url";
    String PREVIEW_URL = "book_preview_url";
    String PAPER_ID = "book_paper_id";
    String SECTION_ID = "section_id";
    String FIRST_PAGE_ID = "book_first_page_id";
    String SORT_NR = "book_sort_nr";

}

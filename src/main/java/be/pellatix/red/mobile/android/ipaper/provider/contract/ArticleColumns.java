/*
 * Column names for article rows; ArticleDao filters them by ID or PAPER_ID, orders them by
 * SORT_NR, and uses ID to find each article's child rows when it deletes a paper's articles.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface ArticleColumns {

    String ID = "article_id";
    String PAPER_ID = "article_paper_id";
    String PAGE_ID = "article_page_id";
    String TITLE = "article_title";
    String TOP_TITLE = "article_top_title";
    String INTRO = "article_intro";
    String AUTHOR = "article_author";
    String LOCATION = "article_location";
    String SURFACE = "article_surface";
    String URL = "article_url";
    String SORT_NR = "article_sort_nr";
}

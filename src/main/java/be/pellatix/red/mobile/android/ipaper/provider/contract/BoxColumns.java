/*
 * Column names for box rows, which place a rectangle given by X, Y, WIDTH and HEIGHT on a page and
 * link it to an article; ArticleDao deletes them per article.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface BoxColumns {


    String ID = "box_id";
    String ARTICLE_ID = "box_article_id";
    String PAGE_ID = "box_page_id";
    String X = "box_x";
    String Y = "box_y";
    String WIDTH = "box_width";
    String HEIGHT = "box_height";
    String SORT_NR = "box_sort_nr";
}

/*
 * Column names for the ordered text elements of an article body, tied to their article by
 * ARTICLE_ID.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface BodyElementColumns {

    String ID = "body_id";
    String ARTICLE_ID = "body_article_id";
    String TEXT = "body_text";
    String TYPE = "body_type";
    String SORT_NR = "body_sort_nr";
}

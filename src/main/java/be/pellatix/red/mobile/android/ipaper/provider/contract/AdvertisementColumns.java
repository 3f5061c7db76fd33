/*
 * Column names for advertisement rows, each prefixed with advertisement_; ArticleDao selects these
 * rows by ARTICLE_ID and orders them by SORT_NR.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface AdvertisementColumns {

    String ID = "advertisement_id";
    String ARTICLE_ID = "advertisement_article_id";
    String WIDTH = "advertisement_width";
    String HEIGHT = "advertisement_height";
    String IMAGE_URL = "advertisement_image_url";
    String SORT_NR = "advertisement_sort_nr";
}

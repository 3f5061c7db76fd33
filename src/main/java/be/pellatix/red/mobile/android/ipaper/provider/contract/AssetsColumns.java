/*
 * Column names for asset rows, linked to an article through ARTICLE_ID and ordered by SORT_NR,
 * where ArticleDao treats SORT_NR 0 as an article's first asset.
 */
package be.pellatix.red.mobile.android.ipaper.provider.contract;

public interface AssetsColumns {

    String ID = "asset_id";
    String DMZ_ID = "asset_dmz_id";
    String ARTICLE_ID = "asset_article_id";
    String CREDIT = "asset_credit";
    String CAPTION = "asset_caption";
    String HIGHRES_URL = "asset_highres_url";
    String SORT_NR = "asset_sort_nr";
}

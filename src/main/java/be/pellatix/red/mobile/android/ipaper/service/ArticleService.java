/*
 * Reads article data through ArticleDao and turns cursor rows into DTOs for the page and article
 * views. A shared instance comes from getInstance, though the public constructor also allows
 * separate ones. getArticles lists a paper's articles with their page details, and getArticleId
 * maps a touch point on a page to the article whose box contains it. The body, asset and
 * advertisement lookups take a DAO as an argument and return arrays sized by the cursor's row
 * count. Each method closes its cursor in a finally block and gives an empty result when the DAO
 * returns a null cursor.
 */
package be.pellatix.red.mobile.android.ipaper.service;

import android.content.Context;
import android.database.Cursor;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.dto.AdvertisementDto;
import be.pellatix.red.mobile.android.ipaper.dto.ArticleDto;
import be.pellatix.red.mobile.android.ipaper.dto.AssetDto;
import be.pellatix.red.mobile.android.ipaper.dto.BodyElementDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.provider.dao.ArticleDao;
import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;

import java.util.ArrayList;

public class ArticleService {
    /**
     * Multiplier for the touch X in getArticleId when two pages share the screen in landscape;
     * portrait or single-page view uses PORTRAIT_SCALE_FACTOR, which is 1.
     */
    private static final int LANDSCAPE_SCALE_FACTOR = 2;
    private static final int PORTRAIT_SCALE_FACTOR = 1;
    private final ArticleDao articleDao;

    /**
     * Created lazily by getInstance; that method is synchronized, so two threads cannot each build
     * their own instance.
     */
    private static ArticleService instance;

    public static synchronized ArticleService getInstance(Context context) {
        if(instance == null) {
            instance = new ArticleService(context);
        }

        return instance;
    }

    public ArticleService(Context context) {
        articleDao = ArticleDao.getInstance(context);
    }


    /**
     * Gets the articles of a paper together with their page information
     * 
     * @param paperId the paper for which to provide the information
     * @return list of article elements
     */
    public ArrayList<ViewElement> getArticles(long paperId) {

        ArrayList<ViewElement> articleDtos;

        // These names must match the ones passed to getColumnIndexOrThrow below, which throws if
        // the DAO's cursor lacks any of them.
        String[] columns =
                new String[] { "article_id", "article_page_id", "article_top_title", "article_title",
                        "article_intro", "article_author", "article_location", "article_url", "page_nr",
                        "page_section", "page_sort_nr" };

        Cursor cursor = articleDao.getArticles(paperId, columns);

        if (cursor != null) {
            try {
                // Sizing the list to the row count only avoids regrowth; rows are still appended
                // with add.
                articleDtos = new ArrayList<ViewElement>(cursor.getCount());

                int articleIdColumnIdx = cursor.getColumnIndexOrThrow("article_id");
                int articlePageIdColumnIdx = cursor.getColumnIndexOrThrow("article_page_id");
                int articleTopTitleColumnIdx =
                        cursor.getColumnIndexOrThrow("article_top_title");
                int articleTitleColumnIdx = cursor.getColumnIndexOrThrow("article_title");
                int articleIntroColumnIdx = cursor.getColumnIndexOrThrow("article_intro");
                int articleAuthorColumnIdx =
                        cursor.getColumnIndexOrThrow("article_author");
                int articleLocationColumnIdx =
                        cursor.getColumnIndexOrThrow("article_location");
                int articleUrlColumnIdx = cursor.getColumnIndexOrThrow("article_url");
                int pageNrColumnIdx = cursor.getColumnIndexOrThrow("page_nr");
                int pageSectionColumnIdx = cursor.getColumnIndexOrThrow("page_section");
                int pageSortingNumberColumnIdx =
                        cursor.getColumnIndexOrThrow("page_sort_nr");

                // One ArticleDto per row, kept in cursor order; note the constructor takes pageNr
                // and pageSection before articleUrl, unlike the column list.
                while (cursor.moveToNext()) {
                    long articleId = cursor.getLong(articleIdColumnIdx);
                    long pageId = cursor.getLong(articlePageIdColumnIdx);
                    String articleTopTitle = cursor.getString(articleTopTitleColumnIdx);
                    String articleTitle = cursor.getString(articleTitleColumnIdx);
                    String intro = cursor.getString(articleIntroColumnIdx);
                    String author = cursor.getString(articleAuthorColumnIdx);
                    String location = cursor.getString(articleLocationColumnIdx);
                    String articleUrl = cursor.getString(articleUrlColumnIdx);
                    int pageNr = cursor.getInt(pageNrColumnIdx);
                    String pageSection = cursor.getString(pageSectionColumnIdx);
                    int pageSortingNumber = cursor.getInt(pageSortingNumberColumnIdx);

                    articleDtos.add(new ArticleDto(articleId, pageId, articleTopTitle, articleTitle, intro,
                            author, location, pageNr, pageSection, articleUrl, pageSortingNumber));
                }
            } finally {
                // Runs even when a column lookup throws, so the cursor is closed on every path.
                CursorUtil.closeQuietly(cursor);
            }
        } else {
            // A null cursor gives an empty list rather than null, so callers can iterate without a
            // check.
            articleDtos = new ArrayList<ViewElement>();
        }

        return articleDtos;
    }

    /**
     * Gets the Article Id containing the touch coordinates
     * 
     * @param page the touched page
     * @param touchX
     *            X part of the touch coordinates
     * @param touchY
     *            Y part of the touch coordinates
     * @param pagesActivity
     *            the pagesActivity
     * @param isSinglePage
     *            whether a single page is shown
     * @return Constants.UNKNOWN_LONG if no article is found otherwise the article id
     */
    public long getArticleId(PageDto page, float touchX, float touchY,
            PagesActivity pagesActivity, boolean isSinglePage) {
        long articleId = Constants.UNKNOWN_LONG;

        // The touch point is multiplied by the page's original width and height before being
        // compared with the box columns; for example touchX 0.25 on a page 800 wide becomes 200.
        touchX *= page.getOriginalPageWidth();

        // Only in landscape with two pages shown is X doubled after the width scaling, so 0.25 ×
        // 800 × 2 = 400; in portrait or single-page mode it stays 200, and Y is never multiplied
        // by this factor.
        int scaleFactor =
                PaperApp.isInLandscapeMode(pagesActivity) && !isSinglePage ? LANDSCAPE_SCALE_FACTOR
                        : PORTRAIT_SCALE_FACTOR;

        touchX *= scaleFactor;

        touchY *= page.getOriginalPageHeight();

        String[] columns =
                new String[] { "box_article_id", "box_x", "box_y", "box_width", "box_height" };

        Cursor boxesCursor = articleDao.getBoxes(page.getPageId(), columns);

        if (boxesCursor != null) {
            try {
                int articleIdColumnIdx =
                        boxesCursor.getColumnIndexOrThrow("box_article_id");
                int articleXColRef = boxesCursor.getColumnIndexOrThrow("box_x");
                int articleYColRef = boxesCursor.getColumnIndexOrThrow("box_y");
                int articleWidthColRef =
                        boxesCursor.getColumnIndexOrThrow("box_width");
                int articleHeightColRef =
                        boxesCursor.getColumnIndexOrThrow("box_height");

                // The first box containing the point wins and ends the loop, so with overlapping
                // boxes the cursor's row order decides; if no box matches, articleId keeps
                // UNKNOWN_LONG.
                while (boxesCursor.moveToNext()) {
                    long boxArticleId = boxesCursor.getLong(articleIdColumnIdx);

                    float articleX = boxesCursor.getFloat(articleXColRef);
                    float articleY = boxesCursor.getFloat(articleYColRef);
                    float articleWidth = boxesCursor.getFloat(articleWidthColRef);
                    float articleHeight = boxesCursor.getFloat(articleHeightColRef);

                    if (clickedInBox(touchX, touchY, articleX, articleY, articleWidth, articleHeight)) {
                        articleId = boxArticleId;
                        break;
                    }
                }
            } finally {
                CursorUtil.closeQuietly(boxesCursor);
            }
        } else {
            // A null cursor gives UNKNOWN_LONG, the same result as a page with no matching box.
            articleId = Constants.UNKNOWN_LONG;
        }

        return articleId;
    }

    /**
     * Inclusive on all four edges, so a point on a border counts as inside: a box at x 100 with
     * width 50 accepts touchX 100 through 150. With a negative width or height no point can match.
     */
    protected static boolean clickedInBox(float touchX, float touchY, float articleX, float articleY,
            float articleWidth, float articleHeight) {

        return touchX >= articleX && touchX <= articleX + articleWidth && touchY >= articleY
                && touchY <= articleY + articleHeight;
    }

    /**
     * @param articleDao Database access object instance
     * @param articleId the article for which to provide the body elements
     * @return Body element dto array.
     */
    public BodyElementDto[] getBodyElements(ArticleDao articleDao, long articleId) {
        BodyElementDto[] bodyElements;

        String[] columns =
                new String[] { "body_text", "body_type" };

        // Queries the articleDao parameter, not the field of the same name, so the caller picks
        // which DAO is used.
        Cursor cursor = articleDao.getBodyElements(articleId, columns);

        if (cursor != null) {
            try {
                bodyElements = new BodyElementDto[cursor.getCount()];

                int textIdx = cursor.getColumnIndexOrThrow("body_text");
                int typeIdx = cursor.getColumnIndexOrThrow("body_type");

                while (cursor.moveToNext()) {
                    // getPosition is the 0-based row index, so each row fills the slot matching
                    // its order and the array, sized from getCount, ends up fully filled.
                    bodyElements[cursor.getPosition()] =
                            new BodyElementDto(cursor.getString(textIdx), cursor.getString(typeIdx));
                }
            } finally {
                CursorUtil.closeQuietly(cursor);
            }
        } else {
            // Empty array to allow for iteration
            bodyElements = new BodyElementDto[0];
        }

        return bodyElements;
    }

    public AssetDto[] getAssets(ArticleDao articleDao, long paperId, long articleId) {
        AssetDto[] assets;

        String[] columns = new String[] { "asset_id", "asset_dmz_id" };

        // The query is by articleId alone; paperId is only used below to build each preview path.
        Cursor cursor = articleDao.getAssets(articleId, columns);

        if (cursor != null) {
            try {
                assets = new AssetDto[cursor.getCount()];

                int assetIdx = cursor.getColumnIndexOrThrow("asset_id");
                int assetDmzIdx = cursor.getColumnIndexOrThrow("asset_dmz_id");

                while (cursor.moveToNext()) {
                    long assetId = cursor.getLong(assetIdx);
                    Long assetDmzId = cursor.getLong(assetDmzIdx);

                    // Each row becomes the absolute path of its preview file, built by the static
                    // assetStorageService from paperId, assetId and assetDmzId; only the path is
                    // stored, and whether the file exists is not checked here.
                    String assetPreviewPath =
                            PaperApp.assetStorageService.articleAssetPreview(paperId, assetId, assetDmzId)
                                    .getAbsolutePath();

                    // Filled by row position, like the body elements, so the array holds one entry
                    // per asset in cursor order.
                    assets[cursor.getPosition()] = new AssetDto(assetPreviewPath);
                }
            } finally {
                CursorUtil.closeQuietly(cursor);
            }
        } else {
            // Empty array to allow for iteration
            assets = new AssetDto[0];
        }

        return assets;
    }

    /**
     * Reads the image URL and integer width and height of each advertisement linked to the
     * article, using the DAO passed in rather than the field.
     */
    public AdvertisementDto[] getAdvertisements(ArticleDao articleDao, long articleId) {
        AdvertisementDto[] advertisements;

        String[] columns =
                new String[] { "advertisement_image_url",
                        "advertisement_width", "advertisement_height" };

        Cursor cursor = articleDao.getAdvertisements(articleId, columns);

        if (cursor != null) {
            try {
                advertisements = new AdvertisementDto[cursor.getCount()];

                int imageUrlColumnIdx =
                        cursor.getColumnIndexOrThrow("advertisement_image_url");
                int widthColumnIdx = cursor.getColumnIndexOrThrow("advertisement_width");
                int heightColumnIdx =
                        cursor.getColumnIndexOrThrow("advertisement_height");

                while (cursor.moveToNext()) {
                    String imageUrl = cursor.getString(imageUrlColumnIdx);
                    int width = cursor.getInt(widthColumnIdx);
                    int height = cursor.getInt(heightColumnIdx);

                    // Row position indexes the array, so advertisements keep the cursor's order
                    // and every slot is filled.
                    advertisements[cursor.getPosition()] = new AdvertisementDto(imageUrl, width, height);
                }
            } finally {
                CursorUtil.closeQuietly(cursor);
            }
        } else {
            // Empty array to allow for iteration
            advertisements = new AdvertisementDto[0];
        }

        return advertisements;
    }

}

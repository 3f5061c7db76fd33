/*
 * Reads and deletes articles and their child rows for one publication. Reads go through the
 * ContentResolver against URIs built once in the constructor from the context's publication code,
 * and each returns a Cursor that the caller owns. Deletion works directly on a SQLiteDatabase
 * passed in by the caller, walking the paper's articles and removing body elements, boxes, assets
 * and advertisements before each article row. The single instance is created lazily by
 * getInstance, so the URIs reflect the publication code seen on the first call.
 */
package be.pellatix.red.mobile.android.ipaper.provider.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import be.pellatix.red.mobile.android.ipaper.provider.DB;
import be.pellatix.red.mobile.android.ipaper.provider.contract.AdvertisementColumns;
import be.pellatix.red.mobile.android.ipaper.provider.contract.ArticleColumns;
import be.pellatix.red.mobile.android.ipaper.provider.contract.AssetsColumns;
import be.pellatix.red.mobile.android.ipaper.provider.contract.BodyElementColumns;
import be.pellatix.red.mobile.android.ipaper.provider.contract.BoxColumns;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;

public final class ArticleDao {

    /**
     * Created lazily by getInstance; every later call returns this object and ignores the context
     * it passes.
     */
    private static ArticleDao instance = null;
    private final ContentResolver contentResolver;
    private final Uri articleUri;
    private final Uri bodyElementsUri;
    private final Uri boxUri;
    private final Uri assetsUri;
    private final Uri advertisementsUri;

    /**
     * Synchronized so that concurrent first calls build only one instance; the context is used
     * only on that first call, to read the content resolver and the publication URIs.
     */
    public static synchronized ArticleDao getInstance(Context context) {
        if (instance == null) {
            instance = new ArticleDao(context);
        }
        return instance;
    }

    /**
     * The id is bound as an argument rather than written into the selection: for example, 42
     * becomes article_id=? with the arguments {"42"}.
     */
    public Cursor getArticle(long articleId, String[] projection) {
        String articleIdStringValue = String.valueOf(articleId);
        String[] selectionArgs = {articleIdStringValue};
        return contentResolver.query(articleUri, projection, ArticleColumns.ID + "=?", selectionArgs, ArticleColumns.SORT_NR);
    }

    public Cursor getArticles(long paperId, String[] projection) {
        String paperIdStringValue = String.valueOf(paperId);
        String[] selectionArgs = {paperIdStringValue};
        return contentResolver.query(articleUri, projection, ArticleColumns.PAPER_ID + "=?", selectionArgs, ArticleColumns.SORT_NR);
    }

    public Cursor getBoxes(long pageId, String[] projection) {
        String pageIdStringValue = String.valueOf(pageId);
        String[] selectionArgs = {pageIdStringValue};
        return contentResolver.query(boxUri, projection, BoxColumns.PAGE_ID + "=?", selectionArgs, ArticleColumns.SURFACE);
    }

    public Cursor getBodyElements(long articleID, String[] projection) {
        String articleIdValue = String.valueOf(articleID);
        String[] selectionArgs = {articleIdValue};
        return contentResolver.query(bodyElementsUri, projection, BodyElementColumns.ARTICLE_ID + "=?", selectionArgs, BodyElementColumns.SORT_NR);
    }

    /**
     * Returns the assets whose SORT_NR is 0, taken as each article's first asset, for the articles
     * of the given paper; the paper filter uses the article's paper id column.
     */
    public Cursor getFirstAssetOfPaperArticles(long paperId, String[] projection) {
        String paperIdStringValue = String.valueOf(paperId);
        String[] selectionArgs = {paperIdStringValue};
        return contentResolver.query(assetsUri, projection, ArticleColumns.PAPER_ID + "=? AND " + AssetsColumns.SORT_NR + "=0", selectionArgs, AssetsColumns.SORT_NR);
    }

    public Cursor getAssets(long articleId, String[] projection) {
        String articleIdStringValue = String.valueOf(articleId);
        String[] selectionArgs = {articleIdStringValue};
        return contentResolver.query(assetsUri, projection, AssetsColumns.ARTICLE_ID + "=?", selectionArgs, AssetsColumns.SORT_NR);
    }

    public Cursor getAdvertisements(long articleId, String[] projection) {
        String articleIdStringValue = String.valueOf(articleId);
        String[] selectionArgs = {articleIdStringValue};
        return contentResolver.query(advertisementsUri, projection, AdvertisementColumns.ARTICLE_ID + "=?", selectionArgs, AdvertisementColumns.SORT_NR);
    }

    /**
     * The caller supplies the open database and controls any transaction around this call; if the
     * query returns a null cursor, nothing is deleted.
     */
    public void deleteArticles(SQLiteDatabase db, long paperId) {
        String articleIdColumn = ArticleColumns.ID;
        String tableName = DB.Table.ARTICLES.getName();
        String[] selectFields = {articleIdColumn};

        String selection = ArticleColumns.PAPER_ID + "=?";
        String[] args = {paperId + ""};

        // Only the article ids are read first; each id is then used to clear the dependent tables.
        Cursor articlesToDelete = db.query(tableName, selectFields, selection, args, null, null, null);
        if (articlesToDelete != null) {
            try {
                int articleIdIdx = articlesToDelete.getColumnIndexOrThrow(articleIdColumn);
                while (articlesToDelete.moveToNext()) {
                    long articleId = articlesToDelete.getLong(articleIdIdx);
                    // For article 42, every delete below uses the arguments {"42"}, so all four
                    // child tables lose that article's rows before the article row itself goes.
                    String[] idsArgs = {articleId + ""};
                    db.delete(DB.Table.BODY_ELEMENTS.getName(), BodyElementColumns.ARTICLE_ID + "=?", idsArgs);
                    db.delete(DB.Table.BOXES.getName(), BoxColumns.ARTICLE_ID + "=?", idsArgs);
                    db.delete(DB.Table.ASSETS.getName(), AssetsColumns.ARTICLE_ID + "=?", idsArgs);
                    db.delete(DB.Table.ADVERTISEMENTS.getName(), AdvertisementColumns.ARTICLE_ID + "=?", idsArgs);
                    // The article row is deleted last, so if a child delete throws partway, no
                    // remaining child row points at an article that is already gone.
                    db.delete(DB.Table.ARTICLES.getName(), ArticleColumns.ID + "=?", idsArgs);
                }
            } finally {
                // The cursor is closed in finally, so it is released even when a delete throws.
                CursorUtil.closeQuietly(articlesToDelete);
            }
        }
    }

    /**
     * All five URIs share the same publication part, so every query targets the same publication.
     */
    private ArticleDao(Context context) {
        this.contentResolver = context.getContentResolver();
        String publicationUriPart = DB.getUriForPubCode(context);
        this.articleUri = DB.ARTICLE.getContentUri(publicationUriPart);
        this.bodyElementsUri = DB.BODY_ELEMENTS.getContentUri(publicationUriPart);
        this.boxUri = DB.BOX.getContentUri(publicationUriPart);
        this.assetsUri = DB.ASSETS.getContentUri(publicationUriPart);
        this.advertisementsUri = DB.ADVERTISEMENTS.getContentUri(publicationUriPart);
    }
}

/*
 * Maps the paper provider's content URIs to database tables and does the per-URI work for
 * PaperProvider. Each constant pairs a Table with a flag: collection constants stand for a whole
 * table at base/tableName, and item constants stand for one row at base/tableName/id. valueOf(Uri,
 * String) resolves an incoming URI to a constant, and then getType, insert and createQueryBuilder
 * act on that constant's table. The nested Table enum holds each SQL table name, its primary key
 * column and an optional LEFT OUTER JOIN clause that serves as the FROM part of queries.
 */
package be.pellatix.red.mobile.android.ipaper.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.util.QueryBuilder;

public enum DB {

    /**
     * Constants come in pairs over one Table and so share one content path; valueOf checks them in
     * this order. POSITIONS and POSITION map to the interstitials table.
     */
    PAPERS(Table.PAPERS, true),
    PAPER(Table.PAPERS, false),
    BOOKS(Table.BOOKS, true),
    BOOK(Table.BOOKS, false),
    PAGES(Table.PAGES, true),
    PAGE(Table.PAGES, false),
    ARTICLES(Table.ARTICLES, true),
    ARTICLE(Table.ARTICLES, false),
    BODY_ELEMENTS(Table.BODY_ELEMENTS, true),
    BODY_ELEMENT(Table.BODY_ELEMENTS, false),
    ASSETS(Table.ASSETS, true),
    ASSET(Table.ASSETS, false),
    BOXES(Table.BOXES, true),
    BOX(Table.BOXES, false),
    ZONES(Table.ZONES, true),
    ZONE(Table.ZONES, false),
    POSITIONS(Table.INTERSTITIALS, true),
    POSITION(Table.INTERSTITIALS, false),
    MATERIALS(Table.MATERIALS, true),
    MATERIAL(Table.MATERIALS, false),
    CONVERSIONZIPS(Table.CONVERSIONZIPS, true),
    CONVERSIONZIP(Table.CONVERSIONZIPS, false),
    ADVERTISEMENTS(Table.ADVERTISEMENTS, true),
    ADVERTISEMENT(Table.ADVERTISEMENTS, false);

    /**
     * Code that the per-call UriMatcher in valueOf returns on a match; it only needs to differ
     * from UriMatcher.NO_MATCH.
     */
    private static final int URI_MATCH = 1;

    private final Table table;
    private final boolean collection;
    private final String type;

    /**
     * The MIME type uses the Table constant's enum name, not its SQL name. PAPER gives
     * "vnd.android.cursor.item/vnd.be.pellatix.red.mobile.android.ipaper.PAPERS".
     */
    DB(Table table, boolean collection) {
        this.table = table;
        this.collection = collection;
        if (collection) {
            type = createType("vnd.android.cursor.dir");
        } else {
            type = createType("vnd.android.cursor.item");
        }
    }

    private String createType(String type) {
        return type + "/vnd.be.pellatix.red.mobile.android.ipaper." + table;
    }

    public final String getType() {
        return type;
    }

    protected final String getTableName() {
        return table.getName();
    }

    public final Uri getContentUri(String uriForPubCode) {
        return Uri.parse(uriForPubCode).buildUpon().appendPath(table.getName()).build();
    }

    public static String getUriForPubCode(Context context) {
        return ContentResolver.SCHEME_CONTENT + "://" + context.getString(R.string.app_package);
    }

    protected final boolean isCollection() {
        return collection;
    }

    public final Uri insert(Context context, SQLiteDatabase db, ContentValues values, Uri uri) {
        if (!isCollection()) {
            throw new UnsupportedOperationException("Cannot insert data, uri not supported: " + uri);
        }
        return doInsert(context, db, values, uri);
    }

    private Uri doInsert(Context context, SQLiteDatabase db, ContentValues values, Uri uri) {
        long insertedId = db.insertOrThrow(table.getName(), null, values);
        context.getContentResolver().notifyChange(uri, null);
        return uri.buildUpon().appendPath(String.valueOf(insertedId)).build();
    }

    public final QueryBuilder createQueryBuilder(Uri uri) {
        QueryBuilder queryBuilder = new QueryBuilder()
                .table(table.getTablesForSelectionBuilder());
        if (!isCollection()) {
            // parseId reads the last path segment and throws NumberFormatException if that segment
            // is not a number. Primary key names carry a table prefix, so this condition stays
            // unambiguous inside the join clauses.
            String id = String.valueOf(ContentUris.parseId(uri));
            queryBuilder = queryBuilder.where(table.getPrimaryKeyColumn() + "=?", id);
        }
        return queryBuilder;
    }

    public static DB valueOf(Uri uri, String uriForPubCode) {
        for (DB db : DB.values()) {
            Uri contentUri = db.getContentUri(uriForPubCode);
            if (db.isCollection()) {
                if (contentUri.equals(uri)) {
                    return db;
                }
            } else {
                UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
                uriMatcher.addURI(contentUri.getAuthority(), contentUri.getPath().substring(1) + "/*", URI_MATCH);
                if (uriMatcher.match(uri) == URI_MATCH) {
                    return db;
                }
            }
        }
        throw new UnsupportedOperationException("Unknown uri " + uri);
    }

    public enum Table {
        PAPERS("papers", "paper_id"),
        BOOKS("books", "book_id", "books LEFT OUTER JOIN papers ON (paper_id = book_paper_id)"),
        PAGES("pages", "page_id"),
        ARTICLES("articles", "article_id", "articles LEFT OUTER JOIN pages ON (page_id = article_page_id)"),
        BODY_ELEMENTS("body_elements", "body_id"),
        ASSETS("assets", "asset_id", "assets LEFT OUTER JOIN articles ON (article_id = asset_article_id)"),
        BOXES("boxes", "box_id", "boxes LEFT OUTER JOIN articles ON (article_id=box_article_id)"),
        ZONES("zones", "zone_id"),
        INTERSTITIALS("interstitials", "interstitial_id", "interstitials LEFT OUTER JOIN papers ON (paper_id = interstitial_paper_id)"),
        MATERIALS("materials", "material_id", "materials LEFT OUTER JOIN interstitials ON (interstitial_dmz_id = material_interstitial_dmz_id)"),
        CONVERSIONZIPS("conversionzips", "conversion_id", "conversionzips LEFT OUTER JOIN papers ON (paper_id = conversion_paper_id)"),
        ADVERTISEMENTS("advertisements", "advertisement_id", "advertisements LEFT OUTER JOIN articles ON (article_id = advertisement_article_id)");

        private final String name;
        private final String primaryKeyColumn;
        private final String tablesForSelectionBuilder;

        Table(String name, String primaryKeyColumn) {
            this(name, primaryKeyColumn, null);
        }

        Table(String name, String primaryKeyColumn, String tablesForSelectionBuilder) {
            this.name = name;
            this.primaryKeyColumn = primaryKeyColumn;
            this.tablesForSelectionBuilder = tablesForSelectionBuilder;
        }

        public final String getName() {
            return name;
        }

        public final String getPrimaryKeyColumn() {
            return primaryKeyColumn;
        }

        public final String getTablesForSelectionBuilder() {
            // Falls back to the bare name: PAPERS yields papers, while BOOKS yields the
            // books-papers join.
            return tablesForSelectionBuilder == null ? name : tablesForSelectionBuilder;
        }
    }
}

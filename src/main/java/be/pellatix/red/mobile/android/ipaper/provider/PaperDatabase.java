/*
 * Creates and migrates the SQLite file paper.db, which PaperProvider reads and writes through DB.
 * onCreate builds the full current schema from scratch. onUpgrade brings an older file forward by
 * running, in ascending order, each migration block whose threshold is above the stored version.
 * Table names come from DB.Table, and DB.Table's join clauses and primary key columns refer to the
 * column names defined here, so the two must change together. If any migration step throws, every
 * table is dropped and the schema is rebuilt empty.
 */
package be.pellatix.red.mobile.android.ipaper.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import be.pellatix.red.mobile.android.ipaper.provider.DB.Table;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;
import be.pellatix.red.mobile.android.ipaper.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class PaperDatabase extends SQLiteOpenHelper {

    /**
     * Must equal the highest threshold below. A new schema change needs a new threshold, a block
     * in onUpgrade and the same change in onCreate, because a fresh install only runs onCreate.
     */
    private static final int DATABASE_VERSION = 13;

    private static final String DATABASE_NAME = "paper.db";
    /**
     * Each threshold is the first version that has a given change. onUpgrade runs a block when
     * oldVersion is below its threshold, so an upgrade from 10 runs the 11, 12 and 13 blocks.
     */
    private static final int SWIPE_INTERSTITIAL_VERSION = 7;
    private static final int CONVERSION_ZIP_VERSION = 8;
    private static final int ARTICLE_URL_VERSION = 9;
    private static final int NEW_GA_VERSION = 10;
    private static final int DOWNLOAD_DATE_VERSION = 11;
    private static final int ARTICLE_ADVERTISEMENT_VERSION = 12;
    private static final int SECTION_TRACKING_VERSION = 13;

    /**
     * Kept for onUpgrade, which needs it to find the download folder when it deletes files.
     */
    private final Context context;

    public PaperDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // paper_hidden and paper_download_date are also added by onUpgrade for older files, so
        // their definitions here must stay equal to those ALTER statements.
        db.execSQL("CREATE TABLE " + Table.PAPERS.getName() + " (" +
                "paper_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "paper_dmz_id INTEGER NOT NULL," +
                "paper_update_paper_dmz_id INTEGER," +
                "paper_parent_id INTEGER," +
                "paper_zone_code TEXT NOT NULL," +
                "paper_zone_name TEXT," +
                "paper_pub_date INTEGER," +
                "paper_download_date INTEGER," +
                "paper_pub_name TEXT," +
                "paper_preview_url TEXT," +
                "paper_download_state INTEGER DEFAULT 0 NOT NULL," +
                "paper_available_in_kiosk INTEGER DEFAULT 1," +
                "paper_product_id TEXT," +
                "paper_hidden INTEGER DEFAULT 0 NOT NULL)");
        db.execSQL("CREATE TABLE " + Table.BOOKS.getName() + " (" +
                "book_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "book_paper_id INTEGER NOT NULL," +
                "book_sort_nr INTEGER NOT NULL," +
                "section_id INTEGER DEFAULT 0 NOT NULL," +
                "book_first_page_id INTEGER," +
                "book_thumb_url TEXT," +
                "book_preview_url TEXT" +
                ")");
        // page_id is not AUTOINCREMENT, so callers supply it; the UNIQUE clause declares REPLACE
        // as the conflict action for a repeated page_id. page_dmz_id stays nullable because the
        // version 8 migration adds it to existing rows, which then hold NULL.
        db.execSQL("CREATE TABLE " + Table.PAGES.getName() + " (" +
                "page_id INTEGER PRIMARY KEY," +
                "page_dmz_id INTEGER," +
                "page_paper_id INTEGER NOT NULL," +
                "page_nr INTEGER NOT NULL," +
                "page_original_height REAL NOT NULL," +
                "page_original_width REAL NOT NULL," +
                "page_highres_url TEXT," +
                "page_sort_nr INTEGER NOT NULL," +
                "page_section TEXT," +
                " UNIQUE (page_id) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE " + Table.ARTICLES.getName() + " (" +
                "article_id INTEGER PRIMARY KEY," +
                "article_paper_id INTEGER NOT NULL," +
                "article_page_id INTEGER NOT NULL," +
                "article_top_title TEXT," +
                "article_title TEXT," +
                "article_location TEXT,"+
                "article_intro TEXT," +
                "article_author TEXT," +
                "article_surface REAL NOT NULL," +
                "article_sort_nr INTEGER NOT NULL," +
                "article_url TEXT," +
                " UNIQUE (article_id) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE " + Table.BODY_ELEMENTS.getName() + " (" +
                "body_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "body_article_id INTEGER NOT NULL," +
                "body_text TEXT," +
                "body_type TEXT NOT NULL," +
                "body_sort_nr INTEGER NOT NULL)");
        // asset_dmz_id, like page_dmz_id, is added by the version 8 migration and so is left
        // nullable.
        db.execSQL("CREATE TABLE " + Table.ASSETS.getName() + " (" +
                "asset_id INTEGER PRIMARY KEY," +
                "asset_dmz_id INTEGER," +
                "asset_article_id INTEGER NOT NULL," +
                "asset_credit TEXT," +
                "asset_caption TEXT," +
                "asset_highres_url TEXT," +
                "asset_sort_nr INTEGER NOT NULL," +
                " UNIQUE (asset_id) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE " + Table.BOXES.getName() + " (" +
                "box_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "box_page_id INTEGER NOT NULL," +
                "box_article_id INTEGER NOT NULL," +
                "box_x REAL NOT NULL," +
                "box_y REAL NOT NULL," +
                "box_width REAL NOT NULL," +
                "box_height REAL NOT NULL," +
                "box_sort_nr INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + Table.ZONES.getName() + " (" +
                "zone_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "zone_code TEXT NOT NULL," +
                "zone_name TEXT NOT NULL," +
                "zone_sort_nr INTEGER NOT NULL)");
        // These helpers are shared with onUpgrade, so each table they build is the same whether
        // the file is new or migrated.
        createInterstitialsAndMaterials(db);
        createConversionZips(db);
        createAdvertisementTable(db);
    }

    private void createInterstitialsAndMaterials(SQLiteDatabase db) {
        // Materials refer to interstitial_dmz_id, not interstitial_id, as the MATERIALS join in
        // DB.Table shows.
        db.execSQL("CREATE TABLE " + Table.INTERSTITIALS.getName() + " (" +
                "interstitial_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "interstitial_paper_id INTEGER NOT NULL," +
                "interstitial_dmz_id INTEGER NOT NULL," +
                "interstitial_page_id INTEGER," +
                "interstitial_placement TEXT," +
                "interstitial_after_swipe INTEGER)");
        // ON CONFLICT IGNORE skips a second material with the same interstitial_dmz_id and
        // orientation instead of storing it.
        db.execSQL("CREATE TABLE " + Table.MATERIALS.getName() + " (" +
                "material_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "material_interstitial_dmz_id INTEGER NOT NULL," +
                "material_orientation TEXT NOT NULL," +
                "material_width INTEGER NOT NULL," +
                "material_height INTEGER NOT NULL," +
                "material_url TEXT NOT NULL," +
                "material_link TEXT NOT NULL," +
                " UNIQUE (material_interstitial_dmz_id, material_orientation) ON CONFLICT IGNORE)");
    }

    private void createConversionZips(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Table.CONVERSIONZIPS.getName() + " (" +
                "conversion_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "conversion_paper_id INTEGER NOT NULL," +
                "conversion_type TEXT NOT NULL," +
                "conversion_url TEXT NOT NULL," +
                "conversion_size INTEGER NOT NULL," +
                "conversion_sort_nr INTEGER NOT NULL)");
    }

    private void createAdvertisementTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Table.ADVERTISEMENTS.getName() + " (" +
                "advertisement_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "advertisement_article_id INTEGER NOT NULL," +
                "advertisement_image_url TEXT NOT NULL," +
                "advertisement_width INTEGER NOT NULL," +
                "advertisement_height INTEGER NOT NULL," +
                "advertisement_sort_nr INTEGER NOT NULL" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All steps share one try block. A RuntimeException from any step, including SQLException
        // from execSQL, skips the remaining steps and goes to the rebuild in the catch.
        try {
            if (oldVersion < SWIPE_INTERSTITIAL_VERSION) {
                // Version 7 replaces the interstitial tables wholesale: they are dropped and
                // recreated empty, and their downloaded files are deleted so no files outlive the
                // rows.
                db.execSQL("DROP TABLE IF EXISTS materials");
                db.execSQL("DROP TABLE IF EXISTS interstitials");
                createInterstitialsAndMaterials(db);
                IOUtils.deleteDirQuietly(new File(AssetUtil.getDownloadFolder(this.context), "interstitials/"));
                // SQLite accepts an added NOT NULL column only with a non-null default, so
                // existing papers take 0 and become not hidden.
                db.execSQL("ALTER TABLE papers ADD paper_hidden INTEGER DEFAULT 0 NOT NULL");
            }
            // Version 8 first removes papers that are not fully downloaded, together with their
            // folders, and then adds the dmz id columns and the conversionzips table.
            if (oldVersion < CONVERSION_ZIP_VERSION) {
                // delete papers that are not yet downloaded
                deleteNotDownloadedPapers(db);
                // add extra columns
                db.execSQL("ALTER TABLE pages ADD page_dmz_id INTEGER");
                db.execSQL("ALTER TABLE assets ADD asset_dmz_id INTEGER");
                // create the conversionzip table
                createConversionZips(db);

            }
            if (oldVersion < ARTICLE_URL_VERSION) {
                db.execSQL("ALTER TABLE articles ADD article_url TEXT");
            }
            if (oldVersion < NEW_GA_VERSION) {
                // analytics_events is not part of the current schema; it is only dropped, here and
                // in the catch.
                db.execSQL("DROP TABLE IF EXISTS analytics_events");
            }
            if (oldVersion < DOWNLOAD_DATE_VERSION) {
                db.execSQL("ALTER TABLE papers ADD paper_download_date INTEGER");
            }
            if (oldVersion < ARTICLE_ADVERTISEMENT_VERSION) {
                createAdvertisementTable(db);
            }
            if (oldVersion < SECTION_TRACKING_VERSION) {
                db.execSQL("ALTER TABLE books ADD section_id INTEGER DEFAULT 0 NOT NULL");
            }
        } catch (RuntimeException e) {
            // Drops every table listed in DB.Table, plus analytics_events, which Table does not
            // list; onCreate then rebuilds an empty current schema, so all stored rows are lost.
            for (Table table : Table.values()) {
                db.execSQL("DROP TABLE IF EXISTS " + table.getName());
            }
            db.execSQL("DROP TABLE IF EXISTS interstitials");
            db.execSQL("DROP TABLE IF EXISTS analytics_events");
            onCreate(db);
        }
    }

    /**
     * Removes papers whose paper_download_state is neither 20 nor 25, along with their kiosk and
     * paper folders under the download folder. Ids are collected while the cursor is open, and
     * rows are deleted only after the finally block closes it, so the query never iterates over
     * rows that are being deleted.
     */
    private void deleteNotDownloadedPapers(SQLiteDatabase db) {
        File downloadFolder = AssetUtil.getDownloadFolder(context);
        final Cursor cursor = db.rawQuery("SELECT * FROM papers WHERE paper_download_state!=20 AND paper_download_state!=25", null);
        if(cursor != null) {
            final Collection<Long> paperIds = new ArrayList<Long>();
            try {
                // Throws IllegalArgumentException if paper_id is missing; the finally block still
                // closes the cursor, and the exception reaches onUpgrade's catch, which rebuilds
                // the schema.
                final int paperIdIdx = cursor.getColumnIndexOrThrow("paper_id");
                while (cursor.moveToNext()) {
                    final long paperId = cursor.getLong(paperIdIdx);
                    paperIds.add(paperId);
                    IOUtils.deleteDirQuietly(AssetUtil.kioskFolder(downloadFolder, paperId));
                    IOUtils.deleteDirQuietly(AssetUtil.paperFolder(downloadFolder, paperId));
                }
            } finally {
                CursorUtil.closeQuietly(cursor);
            }

            for(Long pId : paperIds) {
                db.execSQL("DELETE FROM papers WHERE paper_id = " + pId);
            }
        }
    }
}

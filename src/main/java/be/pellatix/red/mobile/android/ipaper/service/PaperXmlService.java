/*
 * Downloads a paper's XML description, turns it into rows for papers, pages, articles, assets,
 * body text, boxes, ads, interstitials, materials and conversion zips, and writes them all in one
 * SQLite transaction. storePaperXml runs only when the paper is not yet downloaded: it clears
 * leftovers of an earlier attempt, parses the stream into buffered Operation objects, then calls
 * storeToDb. Rows reference each other by the feed's ids, so storeToDb inserts pages first, then
 * articles, then everything else, and swaps each feed id for the new row id before the insert. The
 * parse methods share one Operations buffer and pass sort counters through return values.
 */
package be.pellatix.red.mobile.android.ipaper.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.Display;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.provider.DB;
import be.pellatix.red.mobile.android.ipaper.provider.PaperDatabase;
import be.pellatix.red.mobile.android.ipaper.provider.dao.ArticleDao;
import be.pellatix.red.mobile.android.ipaper.provider.dao.InterstitialDao;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PageDao;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PaperDao;
import be.pellatix.red.mobile.android.ipaper.util.DateUtil;
import be.pellatix.red.mobile.android.ipaper.util.DbUtil;
import be.pellatix.red.mobile.android.ipaper.util.PullParserUtil;
import be.pellatix.red.mobile.android.ipaper.util.ScreenUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import mobi.zennotix.android.common.utils.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaperXmlService {

	/**
	 * Start value for every sort counter; the asset, body and ad parsers also compare against it
	 * to report whether anything was stored.
	 */
	private static final int INITIAL_SORT_NR = 0; 

	/**
	 * Used by nextTextReplaceNewLines to turn each line feed in body text into an HTML line break.
	 */
	private static final Pattern NEW_LINE_MATCHER = Pattern.compile("\n");

	private static String TAG = "PaperXmlService";

	/**
	 * Lazily created by getInstance and kept for the life of the process.
	 */
	private static PaperXmlService instance;

	// Tag names
	interface PaperTags {
		String INTERSTITIALS = "interstitials";
		String INTERSTITIAL = "interstitial";
		String SWIPE_INTERSTITIALS = "swipeInterstitials";
		String SWIPE_INTERSTITIAL = "swipeInterstitial";
		String MATERIALS = "materials";
		String MATERIAL = "material";
		String CONVERSIONZIPS = "conversionZips";
		String CONVERSIONZIP = "zip";

		String ADS = "ads";
		String PAGES = "pages";
		String PAGE = "page";
		String ARTICLES = "articles";
		String ARTICLE = "article";
		String ASSETS = "assets";
		String ASSET = "asset";
		String AD = "articleAd";
		String BODY = "body";
		String BODY_ELEMENT = "element";
		String BODY_ELEMENT_TEXT = "text";
		String BOXES = "boxes";
		String BOX = "box";
	}

	private final Context context;

	private final PaperDao paperDao;
	private final InterstitialDao interstitialDao;
	private final PageDao pageDao;
	private final ArticleDao articleDao;

	/**
	 * Opened again for writing by each of deletePreviousStartedDownload and storeToDb.
	 */
	private PaperDatabase paperDatabase;

	/**
	 * One buffered insert: the target table, its column values, and optionally a feed page id and
	 * a feed article id. Each id comes with the column that must receive the matching local row id
	 * once it is known.
	 */
	protected static class Operation {
		protected String table;
		protected ContentValues values;
		private final Long dmzPageId;
		private final String pageIdColumn;
		private final Long dmzArticleId;
		private final String articleIdColumn;

		private Operation(String table, ContentValues values,
				Long dmzPageId, String pageIdColumn, Long dmzArticleId, String articleIdColumn) {
			this.table = table;
			this.values = values;
			this.dmzPageId = dmzPageId;
			this.pageIdColumn = pageIdColumn;
			this.dmzArticleId = dmzArticleId;
			this.articleIdColumn = articleIdColumn;
		}

		/**
		 * Overwrites the id columns with local row ids taken from the mappings that storeToDb
		 * fills. If a feed id has no entry yet, Map.get returns null and the column is set to
		 * null. For example, a box with feed page 7 gets box_page_id 3 when page 7 was inserted as
		 * row 3.
		 */
		private void update(Map<Long, Long> pageIdMapping, Map<Long, Long> articleIdMapping) {
			if (dmzPageId != null && pageIdColumn != null) {
				values.put(pageIdColumn, pageIdMapping.get(dmzPageId));
			}
			if (dmzArticleId != null && articleIdColumn != null) {
				values.put(articleIdColumn, articleIdMapping.get(dmzArticleId));
			}
		}
	}

	/**
	 * Three buffers kept apart so storeToDb can insert all pages before any article, and all
	 * articles before rows that point at them.
	 */
	protected static class Operations {
		/**
		 * Only chooses the list in the eight-argument insert: TYPE_PAGE goes to pageOperations and
		 * any other value goes to articleOperations.
		 */
		private static final int TYPE_PAGE = 0;
		private static final int TYPE_ARTICLE = 1;

		protected List<Operation> pageOperations = new ArrayList<Operation>();
		protected List<Operation> articleOperations = new ArrayList<Operation>();
		protected List<Operation> operations = new ArrayList<Operation>();
	}

	public PaperXmlService(Context context) {
		this.context = context;
		this.paperDao = PaperDao.getInstance(context);
		this.interstitialDao = InterstitialDao.getInstance(context);
		this.pageDao = PageDao.getInstance(context);
		this.articleDao = ArticleDao.getInstance(context);
		this.paperDatabase = new PaperDatabase(context);
	}

	/**
	 * Only the context passed on the first call is kept; later contexts are ignored.
	 */
	public static synchronized PaperXmlService getInstance(Context context) {
		if (instance == null) {
			instance = new PaperXmlService(context);
		}
		return instance;
	}

	public void storePaperXml(String paperXmlUrl, long paperId, String zoneCode, String zoneName)
			throws IOException, XmlPullParserException {

		// check download state and download when needed
		int downloadState = paperDao.getDownloadState(paperId);
		// Already downloaded papers are left untouched, so calling this again after success does
		// no network or database work.
		if (!DownloadState.isDownloaded(downloadState)) {

			// Must run before parsing so rows from an interrupted earlier attempt are not doubled
			// by the new inserts.
			deletePreviousStartedDownload(paperId);

			XmlPullParser xmlPullParser = PullParserUtil.getUrlStreamParser(paperXmlUrl);
			Operations operations = new Operations();
			// Nothing is written to the database while parsing; parse errors thrown from here
			// leave only the cleanup done above.
			ContentValues contentValues = parseAndStorePaper(xmlPullParser, operations, paperId, zoneCode, zoneName);

			storeToDb(operations, contentValues, paperId);
		}
	}

	// Remove data from a previously started download
	private void deletePreviousStartedDownload(long paperId) {
		// Removes this paper's interstitials, pages, articles and conversion zips, and resets its
		// download state to DOWNLOADED_FIRST_PAGE_OF_BOOKS.
		SQLiteDatabase db = paperDatabase.getWritableDatabase();
		interstitialDao.deleteInterstitials(context, db, paperId);
		pageDao.deletePages(db, paperId);
		articleDao.deleteArticles(db, paperId);
		paperDao.deleteConversionZips(db, paperId);
		paperDao.updateDownloadState(db, paperId, DownloadState.DOWNLOADED_FIRST_PAGE_OF_BOOKS);
	}

	/**
	 * Applies the buffered operations inside one transaction, which is marked successful only
	 * after all inserts and the books update have run.
	 */
	private void storeToDb(Operations operations, ContentValues contentValues, long paperId) {
		SQLiteDatabase db = paperDatabase.getWritableDatabase();
		db.beginTransaction();
		try{
			Map<Long, Long> dmzToPageIdMapping = new HashMap<Long, Long>(); 
			Map<Long, Long> dmzToArticleIdMapping = new HashMap<Long, Long>(); 

			// update paper
			db.update(DB.Table.PAPERS.getName(), contentValues, "paper_id=?", new String[]{paperId + ""});

			// first insert pages
			for (Operation pageOperation: operations.pageOperations) {
				// Page operations are inserted without calling update, because no page column
				// depends on another row.
				long id = db.insert(pageOperation.table, null, pageOperation.values);
				// Maps the page's feed id to the row id SQLite returned; later operations read
				// this to fill their page columns.
				dmzToPageIdMapping.put(pageOperation.dmzPageId, id);
			}

			// then articles
			for (Operation articleOperation: operations.articleOperations) {
				// Fills article_page_id with the local page id. article_id is filled from the
				// article mapping as it stands at that moment, before this article has been
				// inserted.
				articleOperation.update(dmzToPageIdMapping, dmzToArticleIdMapping);
				long id = db.insert(articleOperation.table, null, articleOperation.values);
				// Stores this article's row id so assets, body elements, ads and boxes inserted
				// below can point at it.
				dmzToArticleIdMapping.put(articleOperation.dmzArticleId, id);
			}

			// then everything else
			for (Operation operation: operations.operations) {
				operation.update(dmzToPageIdMapping, dmzToArticleIdMapping);
				db.insert(operation.table, null, operation.values);
			}

			// Runs after all pages exist so every feed page id already has its local row id.
			updateBooks(db, dmzToPageIdMapping);

			db.setTransactionSuccessful();
		}

		finally {
			DbUtil.close(db);
		}
	}

	/**
	 * Rewrites books whose first page is stored as a feed page id to the new local page id, one
	 * UPDATE per inserted page. For example, mapping 7 to 3 turns book_first_page_id 7 into 3.
	 */
	private void updateBooks(SQLiteDatabase db, Map<Long, Long> dmzToPageIdMapping) {
		for (Map.Entry<Long, Long> dmzPageIdWithPageId : dmzToPageIdMapping.entrySet()) {
			db.execSQL("UPDATE books"
					+ " SET book_first_page_id = " + dmzPageIdWithPageId.getValue()
					+ " WHERE book_first_page_id = " + dmzPageIdWithPageId.getKey());
		}
	}

	/**
	 * Reads the paper-level tags, delegating the conversionZips, ads and pages sections to their
	 * parsers, which add to the shared operations. It returns the column values for the papers
	 * row, which storeToDb applies as an update.
	 */
	protected ContentValues parseAndStorePaper(XmlPullParser parser, Operations operations, long paperId, String zoneCode,
			String zoneName) throws IOException, XmlPullParserException {
		final ContentValues values = new ContentValues();
		values.put("paper_zone_code", zoneCode);
		values.put("paper_zone_name", zoneName);
		while (PullParserUtil.goToNextTag(parser, null)) {
			final String tagName = parser.getName();
			if ("id".equals(tagName)) {
				values.put("paper_dmz_id", PullParserUtil.nextText(parser));
			} else if ("pubName".equals(tagName)) {
				values.put("paper_pub_name", PullParserUtil.nextText(parser));
			} else if ("pubDate".equals(tagName)) {
				// The publication date is stored as milliseconds via DateUtil.
				values.put("paper_pub_date", DateUtil.paperPubDateStringToMs(PullParserUtil.nextText(parser)));
			} else if (tagName.equals(PaperTags.CONVERSIONZIPS)) {
				parseAndStoreConversionZips(parser, operations, paperId);
			} else if (tagName.equals(PaperTags.ADS)) {
				parseAndStoreAds(parser, operations, paperId);
			} else if (tagName.equals(PaperTags.PAGES)) {
				parseAndStorePages(parser, operations, paperId);
			}
		}

		return values;
	}

	private void parseAndStoreConversionZips(XmlPullParser parser, Operations operations, long paperId)
			throws IOException, XmlPullParserException {
		// Numbers the zip entries 0, 1, 2 in feed order.
		int sortNr = 0;
		while (PullParserUtil.goTo(parser, PaperTags.CONVERSIONZIP, PaperTags.CONVERSIONZIPS)) {
			parseAndStoreConversionZip(parser, operations, paperId, sortNr++);
		}
	}

	private void parseAndStoreConversionZip(XmlPullParser parser, Operations operations,
			long paperId, int sortNr) {
		final ContentValues values = new ContentValues();
		// Keeps the raw attribute strings for type, value and size; missing attributes are stored
		// as null.
		values.put("conversion_paper_id", paperId);
		values.put("conversion_type",  parser.getAttributeValue(null, "type"));
		values.put("conversion_url",  parser.getAttributeValue(null, "value"));
		values.put("conversion_size",  parser.getAttributeValue(null, "size"));
		values.put("conversion_sort_nr", sortNr);
		insert(DB.Table.CONVERSIONZIPS, operations, values, null, null, null, null);
	}

	private void parseAndStoreAds(XmlPullParser parser, Operations operations, long paperId)
			throws IOException, XmlPullParserException {
		// Handles two separate interstitial lists; each one has its own set of seen ids, so
		// duplicates are only detected inside the same list.
		while (PullParserUtil.goToNextTag(parser, PaperTags.ADS)) {
			if (parser.getName().equals(PaperTags.INTERSTITIALS)) {

				// collect dmzIds so the materials of interstitials
				// with the same id are stored only once
				Set<Long> parsedDmzIds = new HashSet<Long>();
				while (PullParserUtil.goTo(parser, PaperTags.INTERSTITIAL, PaperTags.INTERSTITIALS)) {
					parseAndStoreInterstitial(parser, operations, paperId, parsedDmzIds);
				}
			} else if (parser.getName().equals(PaperTags.SWIPE_INTERSTITIALS)) {

				// collect dmzIds so the materials of interstitials
				// with the same id are stored only once
				Set<Long> parsedDmzIds = new HashSet<Long>();
				while (PullParserUtil.goTo(parser, PaperTags.SWIPE_INTERSTITIAL, PaperTags.SWIPE_INTERSTITIALS)) {
					parseAndStoreSwipeInterstitial(parser, operations, paperId, parsedDmzIds);
				}
			}
		}
	}

	/**
	 * Parses and stores the page, placement and materials for specified interstitial.
	 * Materials are only stored if the interstitial's dmzId wasn't parsed yet.
	 */
	private void parseAndStoreInterstitial(XmlPullParser parser, Operations operations, Long paperId, Set<Long> parsedDmzIds) {
		try {
			// A missing or non-numeric id makes Long.valueOf throw, and the catch below skips this
			// interstitial.
			long dmzId = getIdAttribute(parser);
			ContentValues values = getInterstitial(paperId, dmzId);
			while (PullParserUtil.goToNextTag(parser, PaperTags.INTERSTITIAL)) {
				String tagName = parser.getName();
				if ("page".equals(tagName)) {
					// Holds the feed page id as text; insertInterstitial reads it back as a Long
					// so storeToDb can replace it with the local page id.
					values.put("interstitial_page_id", PullParserUtil.nextText(parser));
				} else if ("place".equals(tagName)) {
					values.put("interstitial_placement", PullParserUtil.nextText(parser));
				} else if (PaperTags.MATERIALS.equals(tagName)) {
					parseAndStoreMaterials(parser, operations, dmzId, parsedDmzIds);
				}
			}

			// Runs after the materials were parsed, so the id is only marked as seen once this
			// interstitial's materials are buffered.
			insertInterstitial(operations, parsedDmzIds, dmzId, values);
		} catch (Exception e) {
			Log.e(TAG, "Error while parsing interstitial, skipping...", e);
		}
	}

	/**
	 * Parses and stores the afterSwipe and materials for specified swipe interstitial.
	 * Materials are only stored if the interstitial's dmzId wasn't parsed yet.
	 */
	private void parseAndStoreSwipeInterstitial(XmlPullParser parser, Operations operations, Long paperId, Set<Long> parsedDmzIds) {
		try {
			long dmzId = getIdAttribute(parser);
			ContentValues values = getInterstitial(paperId, dmzId);
			// Swipe interstitials take their position from the afterSwipe attribute instead of
			// page and place tags.
			values.put("interstitial_after_swipe",  parser.getAttributeValue(null, "afterSwipe"));

			// Only the first materials element inside the swipe interstitial is read.
			if (PullParserUtil.goTo(parser, PaperTags.MATERIALS, PaperTags.SWIPE_INTERSTITIAL)) {
				parseAndStoreMaterials(parser, operations, dmzId, parsedDmzIds);
			}

			insertInterstitial(operations, parsedDmzIds, dmzId, values);
		} catch (Exception e) {
			Log.e(TAG, "Error while parsing swipeInterstitial, skipping...", e);
		}
	}

	/**
	 * Builds the base row shared by both interstitial kinds.
	 */
	private ContentValues getInterstitial(Long paperId, long dmzId) {
		ContentValues values = new ContentValues();
		values.put("interstitial_dmz_id", dmzId);
		values.put("interstitial_paper_id", paperId);
		return values;
	}

	private void insertInterstitial(Operations operations,
			Set<Long> parsedDmzIds, long dmzId, ContentValues values) {
		// When the page tag was absent, getAsLong returns null and the page column is left
		// untouched by Operation.update.
		insert(DB.Table.INTERSTITIALS, operations, values,
				values.getAsLong("interstitial_page_id"), "interstitial_page_id", null, null);
		// Added even when the materials were skipped, so later interstitials with the same id in
		// this list also skip theirs.
		parsedDmzIds.add(dmzId);
	}

	/**
	 * Parses and stores the best-matching materials that's available for this device.
	 */
	private void parseAndStoreMaterials(XmlPullParser parser, Operations operations, long dmzId, Set<Long> parsedDmzIds)
			throws IOException, XmlPullParserException {
		// A repeated interstitial id in the same list stores no materials, so each id keeps the
		// set chosen from its first occurrence.
		if (!parsedDmzIds.contains(dmzId)) {
			ContentValues portraitMaterial = null;
			ContentValues landscapeMaterial = null;

			// Needs PaperApp.activity to be set, because the screen size is read from its display.
			final Display display = ScreenUtil.getDisplay(PaperApp.activity);
			final int screenWidth = ScreenUtil.getCurrentWidth(display);
			final int screenHeight = ScreenUtil.getCurrentHeight(display);

			int portraitScreenWidth = screenWidth;
			int portraitScreenHeight = screenHeight;
			// Normalizes to portrait, so a 1280x720 landscape screen is treated as 720 wide and
			// 1280 high.
			if (screenWidth > screenHeight) {
				// flip on a horizontal device
				portraitScreenWidth = screenHeight;
				portraitScreenHeight = screenWidth;
			}
			while (PullParserUtil.goTo(parser, PaperTags.MATERIAL, PaperTags.MATERIALS)) {
				ContentValues material = parseMaterial(parser, dmzId);

				// Any orientation other than PORTRAIT, including a missing one, is treated as
				// landscape.
				if ("PORTRAIT".equalsIgnoreCase(material.getAsString("material_orientation"))) {
					portraitMaterial = getBestMaterial(portraitMaterial, portraitScreenWidth, portraitScreenHeight, material);
				} else{
					// Landscape materials are compared against the swapped size, so on a 720x1280
					// portrait screen they are judged against 1280 wide and 720 high.
					landscapeMaterial = getBestMaterial(landscapeMaterial, portraitScreenHeight, portraitScreenWidth, material);
				}
			}
			// One portrait and one landscape material are buffered per interstitial, the best of
			// each found in the list.
			insertMaterial(operations, portraitMaterial);
			insertMaterial(operations, landscapeMaterial);
		}
	}

	private void insertMaterial(Operations operations,
			ContentValues material) {
		insert(DB.Table.MATERIALS, operations, material, null, null,
				null, null);
	}

	/**
	 * The first material seen is kept until a later one is a better match in width or in height.
	 * Sizes come from attribute strings through getAsInteger; a missing or non-numeric size gives
	 * null, and unboxing it throws.
	 */
	private ContentValues getBestMaterial(ContentValues currentMaterial, int screenWidth, int screenHeight, 
			ContentValues newMaterial) {
		ContentValues result = newMaterial;
		if (currentMaterial != null) {
			int bestWidth = currentMaterial.getAsInteger("material_width");
			int bestHeight = currentMaterial.getAsInteger("material_height");

			int width = newMaterial.getAsInteger("material_width");
			int height = newMaterial.getAsInteger("material_height");

			// Example on a 720x1280 screen with 1080x1920 kept: 800x1400 wins on width (800 below
			// 1080 and above 720); 700x1300 wins on height (1300 below 1920 and above 1280).
			if (!isBetterMatch(screenWidth, bestWidth, width) && !isBetterMatch(screenHeight, bestHeight, height)) {
				result = currentMaterial;
			}
		}
		return result;
	}

	/**
	 * Check if the material is a better match the the best material so far.
	 * Return true if the material's size is smaller but still large enough to fill the screen
	 */
	private static boolean isBetterMatch(int screenSize, int bestMaterialSize, int thisMaterialSize) {
		// Both bounds are strict, so a material exactly as large as the screen never counts as a
		// better match.
		return thisMaterialSize < bestMaterialSize && thisMaterialSize > screenSize;
	}

	private ContentValues parseMaterial(XmlPullParser parser, long dmzId) {
		ContentValues material = new ContentValues();
		material.put("material_interstitial_dmz_id", dmzId);
		material.put("material_orientation", parser.getAttributeValue(null, "orientation"));
		material.put("material_width", parser.getAttributeValue(null, "width"));
		material.put("material_height", parser.getAttributeValue(null, "height"));
		material.put("material_url", parser.getAttributeValue(null, "url"));
		material.put("material_link", parser.getAttributeValue(null, "link"));
		return material;
	}

	private void parseAndStorePages(XmlPullParser parser, Operations operations, long paperId)
			throws IOException, XmlPullParserException {
		// Article sort numbers run across all pages of the paper, while page sort numbers count
		// pages from 0.
		int articleSortNr = INITIAL_SORT_NR;
		int pageSortNr = INITIAL_SORT_NR;
		// Shared across all pages so an article listed on several pages is stored once, with its
		// first page as its page.
		Set<Long> articleIds = new HashSet<Long>();
		while (PullParserUtil.goTo(parser, PaperTags.PAGE, PaperTags.PAGES)) {
			// The returned value carries the article counter over to the next page.
			articleSortNr = parseAndStorePage(parser, operations, articleIds, paperId, pageSortNr++, articleSortNr);
		}
	}

	// starts at page
	private int parseAndStorePage(XmlPullParser parser, Operations operations, Set<Long> articleIds, 
			long paperId, int pageSortNr, int articleSortNr) throws IOException, XmlPullParserException {

		// A missing or non-numeric page id throws here, which aborts the whole parse.
		final long dmzId = getIdAttribute(parser);

		final ContentValues values = new ContentValues();
		values.put("page_dmz_id", dmzId);
		values.put("page_paper_id", paperId);
		values.put("page_nr", parser.getAttributeValue(null, "nr"));
		values.put("page_original_height", parser.getAttributeValue(null, "height"));
		values.put("page_original_width", parser.getAttributeValue(null, "width"));
		values.put("page_sort_nr", pageSortNr);
		String section = parser.getAttributeValue(null, "section");
		// A missing section is stored as an empty string, never null.
		if (section == null) {
			section = "";
		}
		values.put("page_section", section);


		while (PullParserUtil.goToNextTag(parser, PaperTags.PAGE)) {
			final String tagName = parser.getName();
			if ("fullHighresUrl".equals(tagName)) {
				values.put("page_highres_url", PullParserUtil.nextText(parser));
			} else if (PaperTags.ARTICLES.equals(tagName)) {
				// Articles are parsed while still inside the page, with the page's feed id as
				// their page reference.
				articleSortNr = parseAndStoreArticles(parser, operations, articleIds, paperId, dmzId, articleSortNr);
			}
		}

		// Queued after its articles, which is harmless because storeToDb inserts every page before
		// any article.
		insert(DB.Table.PAGES, operations, values, dmzId, "page_id", null, null, Operations.TYPE_PAGE);
		return articleSortNr;
	}

	/**
	 * Returns new articleSortNr
	 */
	private int parseAndStoreArticles(XmlPullParser parser, Operations operations, Set<Long> articleIds,
			long paperId, long pageId, int articleSortNr) throws IOException, XmlPullParserException {

		// Box numbering restarts at 0 for each page and runs across all articles on that page.
		int boxSortNr = INITIAL_SORT_NR;
		while (PullParserUtil.goTo(parser, PaperTags.ARTICLE, PaperTags.ARTICLES)) {
			try {
				boxSortNr = parseAndStoreArticle(parser, operations, articleIds, paperId, pageId, articleSortNr, boxSortNr);
				// Skipped when parsing fails, so a failed article does not use up a sort number;
				// already-seen articles on later pages still consume one.
				articleSortNr++;
			} catch (RuntimeException e) {
				Log.e(TAG, "Could not save article [paperId: + " + paperId + ", pageId: " + pageId + "]", e);
			}
		}
		return articleSortNr;
	}

	/**
	 * Returns new boxSortNr
	 */
	private int parseAndStoreArticle(XmlPullParser parser, Operations operations, Set<Long> articleIds, long paperId, long pageId,
			int articleSortNr, int boxSortNr) throws IOException, XmlPullParserException {
		final long dmzId = getIdAttribute(parser);
		// The first occurrence stores the article itself; a later occurrence on another page only
		// adds that page's boxes.
		if (!articleIds.contains(dmzId)) {

			boolean hasAssets = false;
			boolean hasBodyElements = false;
			boolean hasAds = false;

			final ContentValues values = new ContentValues();
			values.put("article_paper_id", paperId);
			// Feed page id, replaced with the local page id during storeToDb.
			values.put("article_page_id", pageId);
			values.put("article_surface", getArticleSurface(parser));
			values.put("article_sort_nr", articleSortNr);

			while (PullParserUtil.goToNextTag(parser, PaperTags.ARTICLE)) {
				final String tagName = parser.getName();
				if ("title".equals(tagName)) {
					values.put("article_title", PullParserUtil.nextText(parser));
				} else if ("topTitle".equals(tagName)) {
					values.put("article_top_title", PullParserUtil.nextText(parser));
				} else if ("location".equals(tagName)) {
					values.put("article_location", PullParserUtil.nextText(parser));
				} else if ("author".equals(tagName)) {
					values.put("article_author", PullParserUtil.nextText(parser));
				} else if ("intro".equals(tagName)) {
					values.put("article_intro", PullParserUtil.nextText(parser));
				} else if ("url".equals(tagName)) {
					values.put("article_url", PullParserUtil.nextText(parser));
				} else if (tagName.equals(PaperTags.ASSETS)) {
					hasAssets = parseAndStoreAssets(parser, operations, dmzId);
				} else if (tagName.equals(PaperTags.BODY)) {
					hasBodyElements = parseAndStoreBodyElements(parser, operations, dmzId);
				} else if (tagName.equals(PaperTags.BOXES)) {
					// Boxes are buffered even if the article is later dropped for lacking content;
					// then no article row id exists for them, and their article column is set to
					// null.
					boxSortNr = parseAndStoreBoxes(parser, operations, pageId, dmzId, boxSortNr);
				} else if (tagName.equals(PaperTags.ADS)) {
					hasAds = parseAndStoreArticleAds(parser, operations, dmzId);
				}
			}

			// Articles with only a title, author or url are not stored.
			if (articleHasContent(hasBodyElements, hasAssets, hasAds, values)){
				insert(DB.Table.ARTICLES, operations, values,
						pageId, "article_page_id", dmzId, "article_id", Operations.TYPE_ARTICLE);
			}

			// Marked as seen whether or not it was stored, so later pages never store it either.
			articleIds.add(dmzId);
		} else {
			// this article has been parsed before,
			// continue reading the boxes because they're needed for this page
			boolean parsedBoxes = false;

			while (PullParserUtil.goToNextTag(parser, PaperTags.ARTICLE)) {
				// Only the first boxes element is read, and those boxes get the current page's id.
				if (!parsedBoxes && parser.getName().equals(PaperTags.BOXES)) {
					boxSortNr = parseAndStoreBoxes(parser, operations, pageId, dmzId, boxSortNr);
					parsedBoxes = true;
				}
			}
		}

		return boxSortNr;
	}

	/**
	 * Content means at least one stored body element, image asset or ad, or a non-empty intro,
	 * location or top title.
	 */
	private boolean articleHasContent(boolean hasBodyElements, boolean hasAssets, boolean hasAds, ContentValues values) {
		return hasBodyElements
				|| hasAssets
				|| hasAds
				|| hasText(values, "article_intro")
				|| hasText(values, "article_location")
				|| hasText(values, "article_top_title");
	}

	private boolean hasText(ContentValues values, String column) {
		// The cast assumes the column holds text; a missing column gives null, which
		// StringUtils.isNotEmpty treats as empty.
		return StringUtils.isNotEmpty((CharSequence) values.get(column));
	}

	/**
	 * Returns 0 for a missing, empty or non-numeric surface attribute, so a bad value never aborts
	 * the article.
	 */
	protected float getArticleSurface(XmlPullParser parser) {
		float result = 0;
		String articleSurfaceStr = parser.getAttributeValue(null, "surface");
		if (!TextUtils.isEmpty(articleSurfaceStr)){
			try {
				result = Float.valueOf(articleSurfaceStr);
			} catch (NumberFormatException e) {
				result = 0;
			}
		}

		return result;
	}

	// starts at assets
	private boolean parseAndStoreAssets(XmlPullParser parser, Operations operations, long articleId)
			throws IOException, XmlPullParserException {
		// Counts only stored assets, so skipped ones leave no gaps: IMAGE, VIDEO, IMAGE numbers
		// the two images 0 and 1.
		int sortNr = INITIAL_SORT_NR;
		while (PullParserUtil.goTo(parser, PaperTags.ASSET, PaperTags.ASSETS)) {
			ContentValues asset = parseAsset(parser, articleId, sortNr);
			if (asset != null) {
				insert(DB.Table.ASSETS, operations, asset, null, null, articleId, "asset_article_id");
				sortNr++;
			}
		}
		// True when at least one image asset was buffered.
		return sortNr != INITIAL_SORT_NR;
	}

	private ContentValues parseAsset(XmlPullParser parser, long articleId, int sortNr)
			throws IOException, XmlPullParserException {
		ContentValues asset = null;
		String assetType = parser.getAttributeValue(null, "type");
		// A missing type returns null, and the caller skips the asset.
		if (assetType != null) {
			boolean isImage = "IMAGE".equalsIgnoreCase(assetType);
			// The type test ignores case, so image and IMAGE both match.
			if (isImage) {
				// only image assets are stored
				asset = new ContentValues();
				// A non-numeric asset id throws a NumberFormatException, which the caller of
				// parseAndStoreArticle catches.
				asset.put("asset_dmz_id",  getIdAttribute(parser));
				asset.put("asset_article_id", articleId);
				asset.put("asset_sort_nr", sortNr);
				while (PullParserUtil.goToNextTag(parser, PaperTags.ASSET)) {
					final String tagName = parser.getName();
					if ("credit".equals(tagName)) {
						asset.put("asset_credit", PullParserUtil.nextText(parser));
					} else if ("caption".equals(tagName)) {
						asset.put("asset_caption", PullParserUtil.nextText(parser));
					} else if ("highresUrl".equals(tagName)) {
						asset.put("asset_highres_url", PullParserUtil.nextText(parser));
					}
				}
			}
		}
		return asset;
	}

	// starts at body
	private boolean parseAndStoreBodyElements(XmlPullParser parser, Operations operations, long articleId)
			throws IOException, XmlPullParserException {
		int sortNr = INITIAL_SORT_NR;
		while (PullParserUtil.goTo(parser, PaperTags.BODY_ELEMENT, PaperTags.BODY)) {
			ContentValues bodyElement = parseBodyElement(parser, articleId, sortNr);
			// Elements with empty or missing text are dropped and take no sort number.
			if (hasText(bodyElement, "body_text")) {
				insert(DB.Table.BODY_ELEMENTS, operations, bodyElement, null, null, articleId, "body_article_id");
				sortNr++;
			}
		}
		return sortNr != INITIAL_SORT_NR;
	}

	private ContentValues parseBodyElement(XmlPullParser parser, long articleId, int sortNr)
			throws IOException, XmlPullParserException {
		ContentValues bodyElement = new ContentValues();
		bodyElement.put("body_article_id", articleId);
		bodyElement.put("body_sort_nr", sortNr);
		bodyElement.put("body_type", parser.getAttributeValue(null, "type"));
		// Only the first text child is used; elements without one keep no body_text and are
		// dropped by the caller.
		if (PullParserUtil.goTo(parser, PaperTags.BODY_ELEMENT_TEXT, PaperTags.BODY_ELEMENT)) {
			bodyElement.put("body_text", nextTextReplaceNewLines(parser));
		}
		return bodyElement;
	}

	// starts at ads
	private boolean parseAndStoreArticleAds(XmlPullParser parser, Operations operations, long articleId)
			throws IOException, XmlPullParserException {
		int sortNr = INITIAL_SORT_NR;
		// Every ad is stored, with sort numbers 0, 1, 2 in feed order, and the method returns true
		// if there was any.
		while (PullParserUtil.goTo(parser, PaperTags.AD, PaperTags.ADS)) {
			insert(DB.Table.ADVERTISEMENTS, operations,
					parseArticleAd(parser, articleId, sortNr++), null, null, articleId, "advertisement_article_id");
		}
		return sortNr != INITIAL_SORT_NR;
	}

	// starts at articleAd
	private ContentValues parseArticleAd(XmlPullParser parser, long articleId, int sortNr)
			throws IOException, XmlPullParserException {
		ContentValues ad = new ContentValues();
		ad.put("advertisement_article_id", articleId);
		ad.put("advertisement_sort_nr", sortNr);
		// Sizes are kept as the raw attribute strings.
		ad.put("advertisement_width", parser.getAttributeValue(null, "width"));
		ad.put("advertisement_height", parser.getAttributeValue(null, "height"));
		// Only previewUrl is read; other child tags are passed over.
		while (PullParserUtil.goToNextTag(parser, PaperTags.AD)) {
			final String tagName = parser.getName();
			if ("previewUrl".equals(tagName)) {
				ad.put("advertisement_image_url", PullParserUtil.nextText(parser));
			}
		}
		return ad;
	}

	private static String nextTextReplaceNewLines(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = PullParserUtil.nextText(parser);
		// A null text stays null; "a\nb" becomes "a<br />b".
		return result == null ? null : NEW_LINE_MATCHER.matcher(result).replaceAll("<br />");
	}

	/**
	 * Returns new boxSortNr
	 */
	// starts at boxes
	private int parseAndStoreBoxes(XmlPullParser parser, Operations operations, long pageId, long articleId, int boxSortNr)
			throws IOException, XmlPullParserException {
		while (PullParserUtil.goTo(parser, PaperTags.BOX, PaperTags.BOXES)) {
			// Example: if the first article on a page has two boxes numbered 0 and 1, the next
			// article's boxes start at 2.
			int sortNr = boxSortNr ++;
			// The box stores both ids, remapped during storeToDb to the local page row and the
			// local article row.
			insert(DB.Table.BOXES, operations,
					parseBox(parser, pageId, articleId, sortNr),
					pageId, "box_page_id", articleId, "box_article_id");
		}
		return boxSortNr;
	}

	// starts at box
	private ContentValues parseBox(XmlPullParser parser, long pageId, long articleId, int sortNr) {
		ContentValues box = new ContentValues();
		box.put("box_page_id", pageId);
		box.put("box_article_id", articleId);
		box.put("box_x", parser.getAttributeValue(null, "x"));
		box.put("box_y", parser.getAttributeValue(null, "y"));
		box.put("box_width", parser.getAttributeValue(null, "width"));
		box.put("box_height", parser.getAttributeValue(null, "height"));
		box.put("box_sort_nr", sortNr); 
		return box;
	}

	/**
	 * Routes page operations to pageOperations and every other type to articleOperations.
	 */
	private static void insert(DB.Table table, Operations operations, ContentValues values,
			Long dmzPageId, String pageIdColumn, Long dmzArticleId, String articleIdColumn, int type) {
		if (type == Operations.TYPE_PAGE) {
			operations.pageOperations.add(new Operation(table.getName(), values, dmzPageId, pageIdColumn, dmzArticleId, articleIdColumn));
		} else {
			operations.articleOperations.add(new Operation(table.getName(), values, dmzPageId, pageIdColumn, dmzArticleId, articleIdColumn));
		}
	}

	/**
	 * Queues rows that depend on pages or articles; storeToDb inserts them last, after both
	 * mappings are complete.
	 */
	private static void insert(DB.Table table, Operations operations, ContentValues values,
			Long dmzPageId, String pageIdColumn, Long dmzArticleId, String articleIdColumn) {
		operations.operations.add(new Operation(table.getName(), values, dmzPageId, pageIdColumn, dmzArticleId, articleIdColumn));
	}

	private Long getIdAttribute(XmlPullParser parser) {
		// Long.valueOf throws NumberFormatException when the id attribute is missing or not a
		// whole number.
		return Long.valueOf(parser.getAttributeValue(null, "id"));
	}
}

/*
 * Reads the interstitial ads for a paper from the database and merges them into ordered lists of
 * view elements. Page interstitials go before or after their page, both in a portrait list of
 * single pages and in a landscape list of spreads. Swipe interstitials go into an article list at
 * an index shifted by the current position and the global swipe count. Both kinds are read by one
 * generic cursor factory, which runs a second query for each row's materials through the DAO the
 * service holds.
 */
package be.pellatix.red.mobile.android.ipaper.service;

import android.content.Context;
import android.database.Cursor;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.dto.AdDto;
import be.pellatix.red.mobile.android.ipaper.dto.MaterialDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageInterstitialDto;
import be.pellatix.red.mobile.android.ipaper.dto.SpreadDto;
import be.pellatix.red.mobile.android.ipaper.dto.SwipeInterstitialDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.provider.dao.InterstitialDao;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class InterstitialService {

	private InterstitialDao interstitialDao;
	private static InterstitialService instance;

	/**
	 * Returns the single shared instance, creating it on the first call; later calls ignore their
	 * context argument.
	 */
	public static synchronized InterstitialService getInstance(Context context) {
		if (instance == null) {
			instance = new InterstitialService(context);
		}
		return instance;
	}

	/**
	 * Fill pages with interstitials for the portrait and the spread view
	 * @param paperId The Id of the paper
	 * @param pages The pages, in order
	 * @param portraitViewElements Where to add the combined content
	 * @param spreadViewElements Where to add the combined content
	 */
	public void fillPagesWithInterstitials(long paperId, PageDto[] pages, List<ViewElement> portraitViewElements, List<ViewElement> spreadViewElements) {
		// 1. Get page interstitials for this issue
		Collection<PageInterstitialDto> interstitials = getPageInterstitials(paperId);

		// 2. Combine pages and interstitials (fill portraitViewElements)
		combinePagesAndInterstitialsPortrait(pages, interstitials, portraitViewElements);

		// 3. Combine pages and interstitials (fill spreadViewElements)
		combinePagesAndInterstitialsLandscape(pages, interstitials, spreadViewElements);
	}

	/**
	 * Fill pages with interstitials in a Semantic View
	 * @param paperId The Id of the paper
	 * @param pages The pages, in order
	 * @param spreadViewElements Where to add the combined content
	 */
	public void fillSemanticPagesWithInterstitials(long paperId, PageDto[] pages, List<ViewElement> spreadViewElements) {
		// 1. Get page interstitials for this issue
		Collection<PageInterstitialDto> interstitials = getPageInterstitials(paperId);

		// 2. Combine pages and interstitials (fill spreadViewElements)
		combinePagesAndInterstitialsLandscape(pages, interstitials, spreadViewElements);
	}

	/**
	 * Fill articles with interstitials 
	 * @param paperId The Id of the paper
	 * @param articles The articles, in order
	 * @param position position of the current article
	 */
	public void fillArticlesWithSwipeInterstitials(long paperId, List<ViewElement> articles, int position) {
		// 1. Get swipe interstitials for this issue
		List<SwipeInterstitialDto> interstitials = getSwipeInterstitials(paperId);

		// 2. Combine articles and interstitials (fill articles)
		fillArticlesWithSwipeInterstitials(articles, position, interstitials);
	}

	/**
	 * Interstitials are handled in list order, and each insertion shifts later items, so an index
	 * computed later counts the interstitials already inserted.
	 */
	protected static void fillArticlesWithSwipeInterstitials(List<ViewElement> articles, int position, List<SwipeInterstitialDto> swipeInterstitials) {
		for (SwipeInterstitialDto swipeInterstitial : swipeInterstitials) {
			// Example: nrOfSwipes 2, position 5 and afterSwipe 4 give index 4 + 5 - 2 = 7, so the
			// interstitial is inserted at index 7.
			int swipeInterstitialIndex = swipeInterstitial.getAfterSwipe() + position - PaperApp.nrOfSwipes;

			// Add interstitials to the list of items
			// Only add interstitials that come after the current position!
			if (PaperApp.nrOfSwipes < swipeInterstitial.getAfterSwipe() && swipeInterstitialIndex <= articles.size()) {
				// Interstitials at or before the current swipe count are skipped, and the size
				// check keeps add from throwing when the index is past the end.
				articles.add(swipeInterstitialIndex, swipeInterstitial);
			}

		}
	}

	/**
	 * Each page is appended exactly once. Only the first interstitial whose page id matches is
	 * used (break), so other interstitials for the same page are dropped. Place "BEFORE" puts it
	 * ahead of the page; any other place value puts it after.
	 */
	protected static void combinePagesAndInterstitialsPortrait(PageDto[] pages, Collection<PageInterstitialDto> interstitials,
			List<ViewElement> pageViewElements) {
		for (PageDto page : pages) {
			boolean pageAdded = false;

			// Check all interstitials for the current page
			for (PageInterstitialDto interstitial : interstitials) {
				if (page.getPageId() == interstitial.getPageId()) {
					if (interstitial.getPlace().equals("BEFORE")) {
						pageViewElements.add(interstitial);
						pageViewElements.add(page);
					} else {
						pageViewElements.add(page);
						pageViewElements.add(interstitial);
					}
					pageAdded = true;
					break;
				}
			}

			// Add the page itself if it wasn't added yet
			if (!pageAdded) {
				pageViewElements.add(page);
			}
		}
	}

	/**
	 * The first and last page stand alone, and middle pages are paired with their successor, with
	 * i++ skipping the partner. Example: 6 pages give [0], [1,2], [3,4], [5]; 5 pages give [0],
	 * [1,2], [3,4], because the pair at 3 consumes page 4. In the else branch i is below length -
	 * 1, so i + 1 stays in range.
	 */
	protected static void combinePagesAndInterstitialsLandscape(PageDto[] pages, Collection<PageInterstitialDto> interstitials,
			List<ViewElement> spreadViewElements) {

		for (int i = 0; i < pages.length; i++) {
			PageDto currentPage = pages[i];

			if (i == 0 || i == pages.length - 1) {
				addSpread(currentPage, null, interstitials, spreadViewElements);
			} else {
				addSpread(currentPage, pages[i + 1], interstitials, spreadViewElements);
				i++;
			}
		}
	}

	/**
	 * An interstitial placement is tried first; a plain spread is added only when no interstitial
	 * matched either page.
	 */
	protected static void addSpread(PageDto currentPage, PageDto nextPage, Collection<PageInterstitialDto> interstitials,
			List<ViewElement> spreadViewElements) {
		if (!addPagesAndInterstitialIfNeeded(currentPage, nextPage, interstitials, spreadViewElements)) {
			addSpread(currentPage, nextPage, spreadViewElements);
		}
	}

	/**
	 * Returns true once the first interstitial, in collection order, matching either page has been
	 * added together with its pages, and false when none matches. The split flag is true when the
	 * interstitial would fall between the two pages: BEFORE the next page, or AFTER the current
	 * one.
	 */
	private static boolean addPagesAndInterstitialIfNeeded(PageDto currentPage, PageDto nextPage,
			Collection<PageInterstitialDto> interstitials, List<ViewElement> spreadViewElements) {
		// found is never reassigned, so the method returns it on a match and its negation
		// otherwise.
		boolean found = true;

		for (PageInterstitialDto interstitial : interstitials) {
			if (nextPage != null && nextPage.getPageId() == interstitial.getPageId()) {
				// The current spread includes an interstitial
				addPagesAndInterstitial(currentPage, nextPage, spreadViewElements, interstitial,
						interstitial.getPlace().equals("BEFORE"));
				return found;
			} else if (currentPage.getPageId() == interstitial.getPageId()) {
				// The current spread includes an interstitial
				addPagesAndInterstitial(currentPage, nextPage, spreadViewElements, interstitial,
						interstitial.getPlace().equals("AFTER"));
				return found;
			}
		}

		return !found;
	}

	/**
	 * A split is only possible when the next page differs in size from its predecessor. Otherwise
	 * the flag is ignored and the interstitial goes before or after the combined spread, never
	 * between its pages. A null nextPage always takes the non-split branch.
	 */
	private static void addPagesAndInterstitial(PageDto currentPage, PageDto nextPage, List<ViewElement> spreadViewElements,
			PageInterstitialDto interstitial, boolean addPagesSplit) {
		// Certain ads (e.g. sky scrapers) don't take up one full spread.
		// It will split the spread into 2 separate pages
		if (nextPage != null && nextPage.hasOtherSizeThanPreviousPage()) {
			// Gives single spread, interstitial, single spread.
			if (addPagesSplit) {
				addSpread(currentPage, null, spreadViewElements);
				spreadViewElements.add(interstitial);
				addSpread(nextPage, null, spreadViewElements);
			} else if (interstitial.getPlace().equals("BEFORE")) {
				// Before the current page, so it goes ahead of the two single-page spreads.
				spreadViewElements.add(interstitial);
				// Because the sizes differ, this call itself emits two single-page spreads.
				addSpread(currentPage, nextPage, spreadViewElements);
			} else {
				// After the next page, so it goes after the two single-page spreads.
				addPagesAndInterstitial(currentPage, nextPage, spreadViewElements, interstitial);

			}
		} else {
			if (interstitial.getPlace().equals("BEFORE")) {
				spreadViewElements.add(interstitial);
				addSpread(currentPage, nextPage, spreadViewElements);
			} else {
				addPagesAndInterstitial(currentPage, nextPage, spreadViewElements, interstitial);
			}
		}
	}

	/**
	 * Appends the spread first, so the interstitial follows both pages.
	 */
	private static void addPagesAndInterstitial(PageDto currentPage, PageDto nextPage, List<ViewElement> spreadViewElements,
			PageInterstitialDto interstitial) {
		addSpread(currentPage, nextPage, spreadViewElements);
		spreadViewElements.add(interstitial);
	}

	/**
	 * Two single-page spreads are made when the next page reports a size different from its
	 * predecessor. Otherwise one spread holds both pages, with nextPage null for a lone first or
	 * last page.
	 */
	protected static void addSpread(PageDto currentPage, PageDto nextPage, List<ViewElement> spreadViewElements) {
		if (nextPage != null && nextPage.hasOtherSizeThanPreviousPage()) {
			spreadViewElements.add(new SpreadDto(currentPage));
			spreadViewElements.add(new SpreadDto(nextPage));
		} else {
			spreadViewElements.add(new SpreadDto(currentPage, nextPage));
		}
	}

	/**
	 * A new factory is built on each call; the returned list is empty rather than null when the
	 * DAO gives no cursor.
	 */
	private List<PageInterstitialDto> getPageInterstitials(long paperId) {
		PageInterstitialFactory interstitialFactory = new PageInterstitialFactory();
		return interstitialFactory.getInterstitials(paperId);
	}

	private List<SwipeInterstitialDto> getSwipeInterstitials(long paperId) {
		SwipeInterstitialFactory interstitialFactory = new SwipeInterstitialFactory();
		return interstitialFactory.getInterstitials(paperId);
	}

	/**
	 * Returns null when the DAO gives no cursor. Otherwise the array is sized to the row count and
	 * each row is stored at its cursor position, which is zero-based after moveToNext. The cursor
	 * is closed in finally even if a column lookup throws.
	 */
	private MaterialDto[] getMaterials(long interstitialId) {
		MaterialDto[] materials = null;

		// These column names are passed as the projection and looked up again below.
		final String[] COLUMNS = { "material_id", "material_orientation", "material_link" };

		Cursor cursor = interstitialDao.getInterstitialMaterials(interstitialId, COLUMNS);

		if (cursor != null) {
			materials = new MaterialDto[cursor.getCount()];
			try {
				int idIdx = cursor.getColumnIndexOrThrow("material_id");
				int orientationIdx = cursor.getColumnIndexOrThrow("material_orientation");
				int linkIdx = cursor.getColumnIndexOrThrow("material_link");

				while (cursor.moveToNext()) {
					long materialId = cursor.getLong(idIdx);
					String materialOrientation = cursor.getString(orientationIdx);
					String materialLink = cursor.getString(linkIdx);
					MaterialDto dto = new MaterialDto(materialId, materialOrientation, materialLink);
					materials[cursor.getPosition()] = dto;
				}
			} finally {
				CursorUtil.closeQuietly(cursor);
			}

		}

		return materials;
	}

	/**
	 * The DAO fetched here is used by getMaterials and, through the outer instance, by the
	 * non-static inner factories.
	 */
	public InterstitialService(Context context) {
		super();
		this.interstitialDao = InterstitialDao.getInstance(context);
	}

	/**
	 * Reads the page id, placement and paper id; positionId comes from the interstitial_id column.
	 */
	private class PageInterstitialFactory extends InterstitialFactory<PageInterstitialDto> {

		@Override
		protected Cursor getCursor(long paperId) {
			return interstitialDao.getPageInterstitials(paperId, INTERSTITIAL_COLUMNS);
		}

		@Override
		protected PageInterstitialDto getAd(Cursor cursor, long positionId) {
			long page = cursor.getLong(pageIdx);
			String place = cursor.getString(placeIdx);
			long paperId = cursor.getLong(paperIdIdx);

			return new PageInterstitialDto(positionId, page, place, paperId);
		}

	}

	/**
	 * Reads only the swipe count after which the article interstitial appears.
	 */
	private class SwipeInterstitialFactory extends InterstitialFactory<SwipeInterstitialDto> {

		@Override
		protected Cursor getCursor(long paperId) {
			return interstitialDao.getSwipeInterstitials(paperId, INTERSTITIAL_COLUMNS);
		}

		@Override
		protected SwipeInterstitialDto getAd(Cursor cursor, long positionId) {
			int afterSwipe = cursor.getInt(afterSwipeIdx);
			return new SwipeInterstitialDto(positionId, afterSwipe);
		}

	}

	/**
	 * Template for reading interstitials: getInterstitials resolves the column indices, and then
	 * each row passes through createInstance, which calls the subclass getAd and attaches
	 * materials. getColumnIndexOrThrow requires all six columns, so each subclass query must
	 * return every column in INTERSTITIAL_COLUMNS, including ones its getAd ignores.
	 */
	private abstract class InterstitialFactory<T extends AdDto> {

		protected final String[] INTERSTITIAL_COLUMNS = { "interstitial_id",
			"interstitial_dmz_id",
			"interstitial_page_id", "interstitial_paper_id",
			"interstitial_placement",
			"interstitial_after_swipe"};

		/**
		 * These index fields are set by getInterstitials before any getAd call, so getAd gives
		 * correct reads only when called from inside that loop.
		 */
		protected int positionIdIdx;
		protected int interstitialIdIdx;
		protected int pageIdx;
		protected int placeIdx;
		protected int paperIdIdx;
		protected int afterSwipeIdx;

		protected abstract Cursor getCursor(long paperId);

		protected abstract T getAd(Cursor cursor, long positionId);

		/**
		 * A null cursor yields an empty list; otherwise there is one DTO per row, in cursor order.
		 */
		public List<T> getInterstitials(long paperId) {
			List<T> interstitials = null;

			Cursor cursor = getCursor(paperId);

			if (cursor != null) {
				try {
					interstitials = new ArrayList<T>(cursor.getCount());

					positionIdIdx = cursor.getColumnIndexOrThrow("interstitial_id");
					interstitialIdIdx = cursor.getColumnIndexOrThrow("interstitial_dmz_id");
					pageIdx = cursor.getColumnIndexOrThrow("interstitial_page_id");
					placeIdx = cursor.getColumnIndexOrThrow("interstitial_placement");
					paperIdIdx = cursor.getColumnIndexOrThrow("interstitial_paper_id");
					afterSwipeIdx = cursor.getColumnIndexOrThrow("interstitial_after_swipe");

					while (cursor.moveToNext()) {
						T adDto = createInstance(cursor);
						interstitials.add(adDto);
					}
				} finally {
					CursorUtil.closeQuietly(cursor);
				}
			} else {
				interstitials = new ArrayList<T>();
			}
			return interstitials;
		}

		/**
		 * Runs one materials query per interstitial row while the interstitial cursor is still
		 * open. The dmz id column, not interstitial_id, is the key used for the materials lookup.
		 */
		private T createInstance(Cursor cursor) {

			long positionId = cursor.getLong(positionIdIdx);
			long interstitialId = cursor.getLong(interstitialIdIdx);

			T adDto = getAd(cursor, positionId);

			MaterialDto[] materials = getMaterials(interstitialId);
			adDto.setMaterials(materials);
			return adDto;
		}

	}
}

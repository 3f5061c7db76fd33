/*
 * Shows one paper as a swipeable pager of pages, spreads and other view elements, using a portrait
 * list of single items or a landscape list, both filled once at creation. Each page change updates
 * the footer, the download progress bars and view tracking, and zooms the neighbouring pages back
 * out. While the activity is resumed, local receivers report download validation, cancellation and
 * high-resolution page arrival back through the handler methods, and each arriving image is placed
 * into the matching pan-zoom view. The selection is kept as a unique item id, so that after a
 * rotation or a returned result the same item is found again in whichever list is active.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.ProgressBarStyle;
import be.pellatix.red.mobile.android.ipaper.constants.RequestCodes;
import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageViewElement;
import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.SpreadDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadCancelledHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadCancelledReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadProgressListener;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadValidatedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadValidatedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadedHighresPageHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadedHighresPageReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.LargeUpdateCanceledHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.LargeUpdateCanceledReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.LocalReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDownloadedReceiver;
import be.pellatix.red.mobile.android.ipaper.service.InterstitialService;
import be.pellatix.red.mobile.android.ipaper.ui.fragments.PagesFragment;
import be.pellatix.red.mobile.android.ipaper.ui.views.PagesViewPager;
import be.pellatix.red.mobile.android.ipaper.ui.views.Progressbar;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.PanZoomView;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.receiver.ZoomHandler;
import be.pellatix.red.mobile.android.ipaper.util.ActivityUtil;
import be.pellatix.red.mobile.android.ipaper.util.DateUtil;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadProgressUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadQueueUtil;
import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.SemanticUtil;
import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;

/**
 * Implements the receiver handler interfaces so the receivers built in handleOnCreate can call
 * back into it, and ZoomHandler so zoom level changes can show or hide the inline high-resolution
 * message.
 */
public final class PagesActivity extends BasePaperActivity implements DownloadValidatedHandler, LargeUpdateCanceledHandler,
		DownloadCancelledHandler, DownloadedHighresPageHandler, ZoomHandler {
	private static final String TAG = "PagesActivity";
	/**
	 * Keys for the intent extras written by start and read back in handleOnCreate; the selected
	 * item id travels under a literal key that start, getPageIdFromIntent and onActivityResult
	 * share.
	 */
	private static final String PAPER_ID = "PAPER_ID";
	private static final String PARENT_PAPER_ID = "PARENT_PAPER_ID";
	private static final String PUB_DATE = "PUB_DATE";
	private static final String PAPER_REGION = "PAPER_REGION";
	private static final String PAPER_SECTION = "PAPER_SECTION";
	private static final String PAPER_AVAILABLE = "PAPER_AVAILABLE";

	private static final RString RES = RString.getInstance();

	/**
	 * Filled together by fillPagesWithInterstitials; a pager position indexes into whichever list
	 * inLandscapeMode selects, and every entry is cast to PageViewElement when read.
	 */
	private final List<ViewElement> portraitViewElements = new ArrayList<ViewElement>();
	/**
	 * Landscape entries are also cast to SpreadDto when high-resolution files are checked, and
	 * this list is the source of the sections handed to the adapter.
	 */
	private final ArrayList<ViewElement> landscapeViewElements = new ArrayList<ViewElement>();
	private PagesViewPager pagesViewPager;
	private PagesAdapter pagesAdapter;
	private long paperId;
	private boolean paperAvailable;
	private int paperSection;
	private String pubDate;
	private String paperRegion;
	/**
	 * Chooses the list for getCount and getPageViewElement; it is reset in onConfigurationChanged
	 * and onActivityResult.
	 */
	private boolean inLandscapeMode;
	/**
	 * Set by onConfigurationChanged so that handleOnResume refreshes the adapter once more, then
	 * cleared.
	 */
	private boolean notifyDataSetChangedOnResume;
	private ViewGroup highresProgressbarViewContainer;
	private Progressbar highresProgressBar;
	private TextView highresMessage;
	private View.OnClickListener dowloadHighresClickListener;
	/**
	 * Written on every page selection; getSelectedViewElement and trackOpenPaper read it.
	 */
	private int selectedPosition;
	/**
	 * Page left by the most recent swipe, so its time in view can be closed when the next page is
	 * selected; it starts at 0.
	 */
	private int previousPosition;

	private TimerUtil.Timer timer;
	private LocalReceiver[] receivers;
	/**
	 * Unique id of the shown item, kept across rotations so getNewPositionAfterOrientation can
	 * find it in the other list; confirming a full download parses it with Long.valueOf.
	 */
	private String selectedItemId;
	/**
	 * True only while switchPage moves the pager, so programmatic jumps skip view tracking in
	 * onPageSelected; trackTimeInView passes its negation.
	 */
	private boolean pagesTracked;
	private static final ProgressBarStyle HIGHRES_PROGRESS_CENTER = ProgressBarStyle.RIGHT;

	/**
	 * Called for each progress update; the high-resolution bar appears only when the reported
	 * paper matches the paper of the selected element, and nothing happens when no element is
	 * selected.
	 */
	private DownloadProgressListener downloadProgressListener = new DownloadProgressListener() {
		@Override
		public void updateProgressbar(long paperId, int percentage, String status) {
			PageViewElement selectedViewElement = getSelectedViewElement();
			if (selectedViewElement != null) {
				showHighressProgressIfCorrectPaperIsDownloading(selectedViewElement.getPaperId(), paperId);
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(final int position) {
			// Stored first because the progress and handler callbacks resolve the selection
			// through getSelectedViewElement.
			selectedPosition = position;
			// The inline message reflects the zoom state of the page being left, so it is dropped
			// on every change.
			hideHighresMessage();

			// The neighbours at position - 1 and position + 1 are reset to zoomed out. A missing
			// fragment or view is ignored. The views are touched on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PagesFragment pagesFragment = pagesAdapter.getPagesFragment(position - 1);
					zoomOut(pagesFragment);

					PagesFragment nextPagesFragment = pagesAdapter.getPagesFragment(position +1);
					zoomOut(nextPagesFragment);
				}
			});

			PageViewElement pageViewElement = getPageViewElement(position, inLandscapeMode);
			selectedItemId = pageViewElement.getUniqueId();

			// Pages of the opened paper show the high-resolution bar and hide the regular one; an
			// element from another paper shows the regular progress for its own paper instead.
			long newPaperId = pageViewElement.getPaperId();
			if (newPaperId == paperId) {
				showHighresProgressIfDownloading(newPaperId);
				hideProgress();
			} else {
				showProgressIfDownloading(newPaperId, null);
				hideHighresProgress();
			}

			setFooterTextAndPageOrInterstitialId(pageViewElement);

			// Skipped during switchPage. After a swipe from position 2 to 3, element 3 records a
			// view and the timer is closed for element 2, taken from previousPosition.
			if (!pagesTracked) {
				pageViewElement.trackView(inLandscapeMode);

				PageViewElement previousViewElement = getPageViewElement(previousPosition, inLandscapeMode);
				trackTimeInView(previousViewElement, inLandscapeMode, false);
			}

			// Updated after tracking so the next swipe closes the timing of this page.
			previousPosition = position;
		}

		// A neighbour may have no cached PagesFragment, for example at position -1 on the first
		// page, or no view yet, so both are checked for null.
		private void zoomOut(PagesFragment pagesFragment) {
			if (pagesFragment != null) {
				PanZoomView panZoomView = pagesFragment.getPanZoomView();
				if (panZoomView != null) {
					panZoomView.zoomOut();
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * State pager adapter that builds each fragment from its view element and remembers the
	 * PagesFragment instances currently alive, so the activity can reach their pan-zoom views by
	 * position.
	 */
	public class PagesAdapter extends FragmentStatePagerAdapter {
		public static final int NR_OF_PAGES_IN_MEMORY = 3;
		/**
		 * Holds only PagesFragment instances, so getPagesFragment returns null for a position
		 * whose fragment is another type or has been destroyed.
		 */
		private final SparseArray<Object> fragments = new SparseArray<Object>(NR_OF_PAGES_IN_MEMORY);
		private final ArrayList<SectionDto> sections;

		public PagesAdapter(FragmentManager fm, ArrayList<SectionDto> sections) {
			super(fm);

			this.sections = sections;
		}

		@Override
		public Fragment getItem(int i) {
			PageViewElement viewElement = getPageViewElement(i, inLandscapeMode);
			Fragment fragment = viewElement.createFragment(i, sections, landscapeViewElements);
			if (fragment instanceof PagesFragment) {
				fragments.put(i, fragment);
			}
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes every notifyDataSetChanged rebuild all fragments,
			// because after a rotation the same position holds an element from the other list.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return inLandscapeMode ? landscapeViewElements.size() : portraitViewElements.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The pan-zoom view is cleaned up and the entry removed, so getPagesFragment never
			// hands out a destroyed fragment.
			super.destroyItem(container, position, object);
			if (object instanceof PagesFragment) {
				((PagesFragment) object).getPanZoomView().cleanup();
			}
			fragments.remove(position);
		}

		public PagesFragment getPagesFragment(int position) {
			return (PagesFragment)fragments.get(position);
		}
	}

	private void showHighresProgressIfDownloading(Long paperId) {
		// The returned bar replaces the field and is passed back on the next call.
		highresProgressBar = Progressbar.showIfDownloading(highresProgressBar, this, highresProgressbarViewContainer,
				HIGHRES_PROGRESS_CENTER, getViewsToDisable(), paperId, null);
	}

	private void showHighressProgressIfCorrectPaperIsDownloading(Long currentPaperId, long progressPaperId) {
		highresProgressBar = Progressbar.showProgressIfCorrectPaperIsDownloading(
			highresProgressBar, this, highresProgressbarViewContainer, HIGHRES_PROGRESS_CENTER, getViewsToDisable(),
				currentPaperId, progressPaperId);
	}

	private void hideHighresProgress() {
		Progressbar.hide(highresProgressBar);
	}

	@Override
	protected void onDestroy() {
		// Detached before the base teardown so no page change reaches the activity while it is
		// being destroyed.
		pagesViewPager.removeOnPageChangeListener(pageChangeListener);
		super.onDestroy();
	}

	@Override
	protected void handleOnCreate(Bundle bundle) {
		setContentView(R.layout.pages_activity);

		inLandscapeMode = PaperApp.isInLandscapeMode(this);

		highresProgressbarViewContainer = (ViewGroup) findViewById(R.id.pages_container);

		// Registered here and again in handleOnResume; handleOnPause removes it.
		registerProgressListener();

		highresMessage = (TextView) findViewById(R.id.download_highres_message);

		// Tapping the inline message asks for confirmation; the positive handler starts payment
		// validation for the selected item.
		dowloadHighresClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showCancellableDialog(PagesActivity.this,
												 R.string.download_full_confirm_title,
												 R.string.download_full_confirm_message,
												 onFullDownloadClickedHandler());
			}
		};

		// Built once here, registered in handleOnResume and unregistered in handleOnPause.
		receivers = new LocalReceiver[] { new PaperDownloadedReceiver(this), new LargeUpdateCanceledReceiver(this),
				new DownloadCancelledReceiver(this), new DownloadValidatedReceiver(this),
				new DownloadedHighresPageReceiver(this) };

		Intent intent = getIntent();
		// Missing extras give the unknown id, section 1 and an unavailable paper.
		paperId = intent.getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG);
		pubDate = intent.getStringExtra(PUB_DATE);
		paperRegion = intent.getStringExtra(PAPER_REGION);
		paperSection = intent.getIntExtra(PAPER_SECTION, 1);
		paperAvailable = intent.getBooleanExtra(PAPER_AVAILABLE, false);

		// Pages come from the paper service, interstitials are merged into both lists, and the
		// sections are then derived from the landscape list.
		PageDto[] pageDtos = PaperApp.paperService.getPages(paperId, paperAvailable);
		InterstitialService.getInstance(this).fillPagesWithInterstitials(paperId, pageDtos,
																		 portraitViewElements, landscapeViewElements);
		ArrayList<SectionDto> sectionDtos = SemanticUtil.getSections(landscapeViewElements);

		pagesAdapter = new PagesAdapter(getSupportFragmentManager(), sectionDtos);
		pagesViewPager = (PagesViewPager) findViewById(R.id.pages_view_pager);
		// The adapter is set before initViewPager and before the listener is added, so the
		// listener only sees selections made after setup.
		pagesViewPager.setAdapter(pagesAdapter);
		pagesViewPager.initViewPager(this);
		pagesViewPager.addOnPageChangeListener(pageChangeListener);

		if (pagesAdapter != null) {
			pagesAdapter.notifyDataSetChanged();
		}

		// Jumps to the item named in the intent; an unknown id falls back to the first PageDto in
		// the active list.
		String selectedUniqueId = getPageIdFromIntent(intent);
		switchPage(selectedUniqueId);

		// When the start position is 0 the pager does not move, so onPageSelected does not set the
		// footer or start the timer, and both are done here.
		if (pagesViewPager.getCurrentItem() == 0) {
			// Track first page when user never switched page
			PageViewElement viewElement = getPageViewElement(0, inLandscapeMode);
			trackTimeInView(viewElement, inLandscapeMode, false);
			setFooterTextAndPageOrInterstitialId(viewElement);
		}

		trackOpenPaper();
	}

	/**
	 * Ads hide the footer with INVISIBLE, which keeps its layout space; other elements get their
	 * footer string; a null element leaves the footer as it is.
	 */
	private void setFooterTextAndPageOrInterstitialId(PageViewElement viewElement) {
		if (viewElement != null) {
			if (viewElement.isAd()) {
				findViewById(R.id.pages_footer).setVisibility(View.INVISIBLE);
			} else {
				ActivityUtil.setTextAndMakeVisible((TextView) findViewById(R.id.pages_footer),
												   viewElement.getFooterString(pubDate, RES, this));
			}
		}
	}

	private PageViewElement getPageViewElement(int position) {
		return getPageViewElement(position, inLandscapeMode);
	}

	/**
	 * Returns null for negative positions, such as currentItem - 1 on the first page, and for
	 * positions past the end of the lists.
	 */
	private PageViewElement getPageViewElement(int position, boolean inLandscapeMode) {
		PageViewElement viewElement = null;
		if (position >= 0) {
			if (inLandscapeMode && position < landscapeViewElements.size()) {
				viewElement = (PageViewElement) landscapeViewElements.get(position);
			} else if (position < portraitViewElements.size()) {
				viewElement = (PageViewElement) portraitViewElements.get(position);
			}
		}
		return viewElement;
	}

	/**
	 * Does nothing without a selected item; otherwise it shows validation progress and starts
	 * validation for the paper and the item id parsed as a long.
	 */
	private DialogInterface.OnClickListener onFullDownloadClickedHandler() {
		return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectedItemId != null) {
                    showPaymentValidationProgress();
                    getFacade().startValidatePaymentTask(paperId, Long.valueOf(selectedItemId), false);
                }
            }
        };
	}

	private void trackTimeInView(ViewElement viewElement, boolean landscapeMode, boolean afterRotation) {
		// The previous timer is handed in and the returned one kept, so handleOnResume can restart
		// it with TimerUtil.start.
		timer = TrackingUtil.trackElapsedTime(timer, !pagesTracked, viewElement, landscapeMode, afterRotation);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The flag now holds the new orientation, so the call below passes !inLandscapeMode to
		// close the timing of the element shown before rotation, read from the old list.
		inLandscapeMode = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		notifyDataSetChangedOnResume = true;
		trackTimeInView(getPageViewElement(pagesViewPager.getCurrentItem(), !inLandscapeMode), !inLandscapeMode, true);

		// The position is looked up from selectedItemId in the new list; the adapter is refreshed
		// so getCount matches that list before the jump, and again after it.
		int newPos = getNewPositionAfterOrientation();
		pagesAdapter.notifyDataSetChanged();
		switchPage(newPos);
		pagesAdapter.notifyDataSetChanged();

		// Reads the current item after the jump, so the footer belongs to the element now shown.
		setFooterTextAndPageOrInterstitialId(getPageViewElement(pagesViewPager.getCurrentItem(), inLandscapeMode));

		hideHighresMessage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		inLandscapeMode = PaperApp.isInLandscapeMode(this);

		// A null data intent throws here and is swallowed, leaving the current page unchanged. For
		// SEMANTIC_RESULT the page id is applied first, then the raw article id, and the last match
		// wins.
		try {
			if (requestCode == RequestCodes.ARTICLE_RESULT || requestCode == RequestCodes.SEMANTIC_RESULT) {
				switchPage(getPageIdFromIntent(data));
			}
			if (requestCode == RequestCodes.SEMANTIC_RESULT) {
				Long selectedArticleId = data.getLongExtra("SELECTED_ITEM_ID", Constants.UNKNOWN_LONG);
				switchPage(selectedArticleId.toString());
			}
		} catch (RuntimeException e) {
		}
	}

	/**
	 * A missing extra gives the unknown long constant, which is still turned into a page id.
	 */
	private static String getPageIdFromIntent(Intent intent) {
		return PageDto.createUniquePageId(intent.getLongExtra("SELECTED_ITEM_ID", Constants.UNKNOWN_LONG));
	}

	@Override
	protected void handleOnResume() {
		// One-shot refresh requested by onConfigurationChanged; the flag is cleared before the
		// refresh runs.
		if (notifyDataSetChangedOnResume) {
			notifyDataSetChangedOnResume = false;
			pagesAdapter.notifyDataSetChanged();
		}

		LocalReceiver.register(this, receivers);

		showHighresProgressIfDownloading(paperId);
		setHighresImagesAndUpdateMessageIfNeeded();

		registerProgressListener();

		// Publishes the opened paper through PaperApp while this activity is in the foreground.
		PaperApp.currentPaperId = paperId;

		TimerUtil.start(timer);
	}

	/**
	 * Works only while the inline message is visible. If the current view already has every
	 * high-resolution image, the message is hidden; otherwise copies on disk are loaded. In
	 * landscape, when the left page is found but the right one is not, the result is false and
	 * zoomInTriggered shows the download or pending text; if the left one is missing, the right
	 * one is not tried, because && stops early.
	 */
	private void setHighresImagesAndUpdateMessageIfNeeded() {
		if (highresMessage.getVisibility() == View.VISIBLE) {
			int currentPosition = pagesViewPager.getCurrentItem();
			PanZoomView panZoomView = getPanZoomView(currentPosition);
			if (panZoomView != null) {
				if (panZoomView.isAllHighresLoaded()) {
					hideHighresMessage();
				} else {
					boolean userIsViewingHighres;
					if (inLandscapeMode) {
						// Check if highres exists for left and right page
						// When one is missing, highres needs to be downloaded
						SpreadDto spreadDto = (SpreadDto)landscapeViewElements.get(currentPosition);
						userIsViewingHighres = setHighresIfPageExists(panZoomView, spreadDto.getLeftPage(), currentPosition, true)
								&& setHighresIfPageExists(panZoomView, spreadDto.getRightPage(), currentPosition, false);

						updateHighresMessage(userIsViewingHighres);
					} else {
						// Return if highres exists for current page
						// When missing, highres needs to be downloaded
						PageDto pageDto = (PageDto) portraitViewElements.get(currentPosition);
						userIsViewingHighres = setHighresIfPageExists(panZoomView, pageDto, currentPosition, true);

						updateHighresMessage(userIsViewingHighres);
					}
				}
			}
		}
	}

	/**
	 * False shows the message through zoomInTriggered, which does nothing for a paper that is not
	 * available.
	 */
	private void updateHighresMessage(boolean userIsViewingHighres) {
		if (userIsViewingHighres) {
			// Hide message when highres are set
			hideHighresMessage();
		} else {
			// Show message that highres need to be downloaded
			zoomInTriggered(userIsViewingHighres);
		}
	}

	/**
	 * A side that is already loaded returns true without a disk check; a null page, such as a
	 * spread with no right page, returns that side's loaded state; a file found on disk is added
	 * and counts as loaded.
	 */
	private boolean setHighresIfPageExists(PanZoomView panZoomView, PageDto pageDto, int position, boolean left) {
		boolean highResLoaded = panZoomView.highresLoaded(left);

		if (pageDto != null && ! highResLoaded) {
			File highres = PaperApp.assetStorageService.pageHighres(paperId, pageDto.getPageId(), pageDto.getPageDmzId());
			if (highres.exists()) {
				addHighRes(highres.getAbsolutePath(), position, left);
				highResLoaded = true;
			}
		}
		return highResLoaded;
	}

	private void registerProgressListener() {
		DownloadProgressUtil.registerProgressListener(downloadProgressListener);
	}

	@Override
	protected void handleOnPause() {
		// Mirrors handleOnResume: receivers and bars are removed, the time in view is closed and
		// progress updates stop.
		LocalReceiver.unregister(this, receivers);
		hideProgress();
		hideHighresProgress();

		trackTimeInView(getPageViewElement(pagesViewPager.getCurrentItem(), inLandscapeMode), inLandscapeMode, false);

		DownloadProgressUtil.unregisterProgressListener(downloadProgressListener);
	}

	@Override
	protected PageViewElement getSelectedViewElement() {
		return getViewElement(selectedPosition);
	}

	public PageViewElement getViewElement(int position) {
		return getPageViewElement(position);
	}

	@Override
	protected void onFacadeCreated() {
	}

	private void switchPage(String selectedUniqueId) {
		// Stored first because getNewPositionAfterOrientation reads the field rather than a
		// parameter.
		selectedItemId = selectedUniqueId;
		int newPosition = getNewPositionAfterOrientation();
		switchPage(newPosition);
	}

	private void switchPage(int newPosition) {
		// Any onPageSelected fired during setCurrentItem sees the flag set and skips tracking; the
		// flag is cleared straight after.
		pagesTracked = true;
		pagesViewPager.setCurrentItem(newPosition, false);
		pagesTracked = false;
	}

	private int getNewPositionAfterOrientation() {
		return inLandscapeMode ? getPosition(selectedItemId, landscapeViewElements) : getPosition(selectedItemId, portraitViewElements);
	}

	/**
	 * Returns the first index whose element reports itself selected; otherwise the first PageDto
	 * index; otherwise 0. For a missing id in [other element, page A, page B] it returns 1, and
	 * for an empty list it returns 0.
	 */
	protected static int getPosition(String uniqueId, List<ViewElement> viewElements) {
		Integer position = null;
		for (int i = 0; i < viewElements.size(); i++) {
			PageViewElement viewElement = (PageViewElement) viewElements.get(i);
			if (viewElement.isSelected(uniqueId)) {
				return i;
			}
			if (position == null && viewElement instanceof PageDto) {
                position = i;
			}
		}
		if (position != null) {
			return position;
		}
		return 0;
	}

	/**
	 * Packs the extras read in handleOnCreate; the first page's dmz id goes under the selected
	 * item key. A PagesActivity currently in PaperApp.activity is finished after the new one
	 * starts, so only one reader remains.
	 */
	public static void start(Context context, long paperId, Long parentPaperId,
							 final boolean paperAvailable,
							 long firstPageDmzId,
							 String pubDate, String paperRegion, int paperSectionId) {
		Intent intent = new Intent(context, PagesActivity.class);

		intent.putExtra(PAPER_ID, paperId);
		intent.putExtra(PARENT_PAPER_ID, parentPaperId);
		intent.putExtra(PAPER_AVAILABLE, paperAvailable);
		intent.putExtra("SELECTED_ITEM_ID", firstPageDmzId);
		intent.putExtra(PUB_DATE, pubDate);
		intent.putExtra(PAPER_REGION, paperRegion);
		intent.putExtra(PAPER_SECTION, paperSectionId);

		context.startActivity(intent);
		if (PaperApp.activity instanceof PagesActivity) {
			PaperApp.activity.finish();
		}
	}

	@Override
	public void handleDownloadValidated(PaperDto paperDto, String paperUrl, String postPaymentUrl, boolean clickOnIcon) {
		hideProgress();

		// A paper already downloaded, reached other than by an icon click, gets the downloading
		// message and a direct download call; every other case is handed to the paper service.
		if (DownloadState.isDownloaded(paperDto.getDownloadState()) && !clickOnIcon) {
			setHighresDownloadingMessage();
			PaperApp.paperService.download(this, paperDto, paperUrl, pubDate, true, false, true);
		} else {
			PaperApp.paperService.handleDownloadValidated(this, paperUrl, postPaymentUrl, paperDto, getPubDate());
		}
	}

	@Override
	public void handlePaperFullDownloaded(long paperId) {
		hideProgressIfPaperIsSelected(paperId);
	}

	@Override
	public void handlePaperFastDownloaded(long paperId, long bookId) {
	}

	@Override
	public void handleDownloadCancelled(long paperId) {
		hideProgressIfPaperIsSelected(paperId);
	}

	/**
	 * hasSelected decides whether anything is hidden; the high-resolution bar is hidden only when
	 * the selection is a page or a spread, and the regular bar always. Returns the hasSelected
	 * result.
	 */
	protected boolean hideProgressIfPaperIsSelected(long paperId) {
		boolean paperIsSelected = hasSelected(paperId);
		if (paperIsSelected) {
			PageViewElement selectedViewElement = getSelectedViewElement();
			if (selectedViewElement instanceof PageDto || selectedViewElement instanceof SpreadDto) {
				hideHighresProgress();
			}
			hideProgress();
		}
		return paperIsSelected;
	}

	@Override
	public void handleHighresPageDownloaded(long pageId, String highResPath) {
		// Tries the current item, then the previous one, then the next one; with item 4 shown it
		// tries 4, 3 and 5. A match on the current item also hides the inline message.
		int currentItem = pagesViewPager.getCurrentItem();
		if (addHighResToPanZoom(pageId, highResPath, currentItem)) {
			// If the highres was added for the active page hide message and return
			hideHighresMessage();
			return;
		}

		// Try to add to previous page
		if (!addHighResToPanZoom(pageId, highResPath, currentItem - 1)) {
			// Try to add to next page
			addHighResToPanZoom(pageId, highResPath, currentItem + 1);
		}
	}

	@Override
	public void handleHighResPageDownloadFailed() {
		// Switches back to the tappable download prompt only if the message is already shown.
		if (highresMessage.getVisibility() == View.VISIBLE) {
			setHighResNeedsToBeDownloadedMessage();
		}
	}

	/**
	 * Matches the page id against a single page or either side of a spread, skipping ads; a
	 * RuntimeException is logged and counts as no match.
	 */
	private boolean addHighResToPanZoom(long pageId, String highResPath, int position) {
		boolean result = false;
		try {
			PageViewElement viewElement = getPageViewElement(position, inLandscapeMode);
			if (viewElement != null && !viewElement.isAd()) {
				if (viewElement instanceof SpreadDto) {
					SpreadDto spread = (SpreadDto) viewElement;
					if (spread.getLeftPage().getPageId() == pageId) {
						result = addHighRes(highResPath, position, true);
					} else if (spread.getRightPage() != null && spread.getRightPage().getPageId() == pageId) {
						result = addHighRes(highResPath, position, false);
					}
				} else if (viewElement instanceof PageDto &&
						((PageDto) viewElement).getPageId() == pageId) {
					result = addHighRes(highResPath, position, true);
				}
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "Error while inserting page", e);
		}
		return result;
	}

	/**
	 * Returns true even when no view exists at the position, so the caller stops searching once
	 * the page id has matched; only a warning is logged.
	 */
	private boolean addHighRes(String highResPath, int position, boolean left) {
		PanZoomView view = getPanZoomView(position);
		if (view != null) {
			view.setHighRes(highResPath, left);
		} else {
			Log.w(TAG, "Cannot set highres image, fragment at position " + position + " is null");
		}
		return true;
	}

	/**
	 * Null when no PagesFragment is cached at the position.
	 */
	private PanZoomView getPanZoomView(int position) {
		PagesFragment item = pagesAdapter.getPagesFragment(position);
		return item != null ? item.getPanZoomView() : null;
	}

	/**
	 * Only for an available paper not yet shown in high resolution: a pending or running
	 * high-resolution download shows the pending text with no click action, any other state shows
	 * the tappable download prompt.
	 */
	@Override
	public void zoomInTriggered(boolean userIsViewingHighres) {
		if (paperAvailable && !userIsViewingHighres) {
			int downloadState = DownloadQueueUtil.getDownloadState(paperId);
			if (DownloadState.isPendingOrDownloadingHighres(downloadState)) {
				// Set pending message
				setHighresDownloadingMessage();
			} else {
				// Set download message
				setHighResNeedsToBeDownloadedMessage();
			}
			highresMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The click listener opens the confirmation dialog set up in handleOnCreate.
	 */
	private void setHighResNeedsToBeDownloadedMessage() {
		highresMessage.setText(R.string.download_full_inline_message);
		highresMessage.setOnClickListener(dowloadHighresClickListener);
	}

	/**
	 * The listener is removed so a download already in progress cannot be started a second time.
	 */
	private void setHighresDownloadingMessage() {
		highresMessage.setText(R.string.download_full_pending_message);
		highresMessage.setOnClickListener(null);
	}

	@Override
	public void zoomBaseLevelTriggered() {
		hideHighresMessage();
	}

	@Override
	public void zoomOutTriggered() {
	}

	private void hideHighresMessage() {
		highresMessage.setVisibility(View.GONE);
	}

	@Override
	public void handleLargeUpdateCanceled(long paperId) {
		hideProgressbar(paperId);
	}

	/**
	 * Only progress for the opened paper is hidden; other ids are ignored.
	 */
	private void hideProgressbar(long paperId) {
		if (this.paperId == paperId) {
			hideProgress();
		}
	}

	public String getPubDate() {
		return pubDate;
	}

	public void articleTapped(MotionEvent motionEvent) {
		// Forwards the tap to the pan-zoom view of the current page's fragment.
		PagesFragment pagesFragment = pagesAdapter.getPagesFragment(pagesViewPager.getCurrentItem());
		PanZoomView panZoomView = pagesFragment.getPanZoomView();
		panZoomView.handleSingleTap(motionEvent);
	}

	/**
	 * The publication date is turned into milliseconds and formatted as yyyyMMdd for the edition,
	 * and the page is reported 1-based, so selectedPosition 0 is reported as page 1.
	 */
	private void trackOpenPaper() {
		long pubDateInMs = DateUtil.homePaperPubDateStringToMs(pubDate);
		String edition = DateUtil.unixDateToDate(pubDateInMs, "yyyyMMdd");
		TrackingUtil.trackOpenPaperPageView(edition, paperRegion, paperSection, selectedPosition + 1);
	}
}

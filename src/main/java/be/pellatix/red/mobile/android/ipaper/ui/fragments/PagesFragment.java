/*
 * Shows one page or a two-page spread in a PanZoomView. onCreate creates the view hidden, then a
 * single background thread sets up zoom, article-tap and zoom callbacks and the preview and
 * high-resolution images, and finally reveals the view on the UI thread. onResume places the view
 * into the inflated root. Zooming out opens the semantic overview at the current spread, and a tap
 * on an article is resolved to an article id that opens the article view. onDestroyView stops the
 * background thread and drops the view.
 */
package be.pellatix.red.mobile.android.ipaper.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageInterstitialDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageViewElement;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.SpreadDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.service.ArticleService;
import be.pellatix.red.mobile.android.ipaper.ui.ArticleViewActivity;
import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SemanticActivity;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.PanZoomConfiguration;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.PanZoomView;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.receiver.ArticleClickHandler;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.receiver.ZoomHandler;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PagesFragment extends AppCompatDialogFragment {

	/**
	 * RIGHT_PAGE is only stored for a spread; its absence later marks single-page mode.
	 */
	private static final String LEFT_PAGE = "leftPage";
	private static final String RIGHT_PAGE = "rightPage";
	private static final String PAGE_VIEW_ELEMENTS = "pageViewElements";
	private static final String SECTIONS = "sections";
	private ArrayList<ViewElement> pageViewElements;
	private PanZoomView panZoomView;
	private ArrayList<SectionDto> sections;
	/**
	 * The single thread keeps the page setup off the main thread; onDestroyView shuts it down.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	private FrameLayout root;
	/**
	 * This is cleared on the first onResume, so later resumes know the view was already added.
	 */
	private boolean firstLoad = true;

	public PanZoomView getPanZoomView() {
		return panZoomView;
	}

	public static Fragment newInstance(PageViewElement viewElement, ArrayList<SectionDto>
			sections, ArrayList<ViewElement> pageViewElements) {
		PagesFragment pagesFragment = new PagesFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList(SECTIONS, sections);
		args.putParcelableArrayList(PAGE_VIEW_ELEMENTS, pageViewElements);
		// A spread is split into its two pages; any other element is stored as the left page
		// alone.
		if (viewElement instanceof SpreadDto) {
			SpreadDto spread = (SpreadDto) viewElement;
			args.putParcelable(LEFT_PAGE, spread.getLeftPage());
			args.putParcelable(RIGHT_PAGE, spread.getRightPage());
		}
		else {
			args.putParcelable(LEFT_PAGE, viewElement);
		}
		pagesFragment.setArguments(args);
		return pagesFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a PagesActivity; the Runnable below captures it for its callbacks.
		final PagesActivity activity = (PagesActivity) getActivity();
		sections = getArguments().getParcelableArrayList(SECTIONS);
		pageViewElements = getArguments().getParcelableArrayList(PAGE_VIEW_ELEMENTS);
		panZoomView = new PanZoomView(activity);
		// The view stays hidden until the background setup has set its images.
		panZoomView.setVisibility(View.INVISIBLE);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				Bundle arguments = getArguments();
				final PageDto leftPage = arguments.getParcelable(LEFT_PAGE);
				final PageDto rightPage = arguments.getParcelable(RIGHT_PAGE);
				PanZoomConfiguration configuration = PanZoomConfiguration.PAN_ZOOM;
				configuration.standardizeMaxZoomLevel(activity);
				panZoomView.setConfiguration(configuration);
				// Article tapping is only wired up when the include_article_detail resource flag
				// is true.
				if (StringUtils.getBoolean(getString(R.string.include_article_detail))) {
					addArticleClickHandler(leftPage, rightPage);
				}
				panZoomView.setZoomHandler(new ZoomHandler() {
					@Override
					public void zoomOutTriggered() {
						panZoomView.resetPositionIfElastic();
						SemanticActivity.startForResult(activity, pageViewElements, sections,
								getSelectedIndexForPageId(pageViewElements, leftPage.getPageId()),
								SemanticActivity.SemanticType.PAGE, Constants.UNKNOWN_LONG);
					}
					@Override
					public void zoomBaseLevelTriggered() {
						activity.zoomBaseLevelTriggered();
					}
					@Override
					public void zoomInTriggered(boolean userIsViewingHighres) {
						activity.zoomInTriggered(userIsViewingHighres);
					}

					// Counts the spreads and interstitials that come before the spread holding the
					// page; any other element type is skipped. For example, with [spread A,
					// interstitial, spread B] and the page in B, A adds 1, the interstitial adds
					// 1, and B breaks the loop, so the result is 2. If no spread matches, it
					// returns the count of all spreads and interstitials.
					private int getSelectedIndexForPageId(List<ViewElement> pageViewElements, long pageId) {
						String uniqueId = PageDto.createUniquePageId(pageId);
						int selectedIndex = 0;
						for (ViewElement pageViewElement : pageViewElements) {
							if (pageViewElement instanceof SpreadDto) {
								SpreadDto spreadDto = (SpreadDto) pageViewElement;
								if (spreadDto.isSelected(uniqueId)) {
									break;
								}
								selectedIndex++;
							}
							else if (pageViewElement instanceof PageInterstitialDto) {
								selectedIndex++;
							}
						}
						return selectedIndex;
					}
				});
				// A null right page means single-page mode.
				if (rightPage != null) {
					setSpread(leftPage, rightPage);
				}
				else {
					setSinglePage(leftPage);
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// onDestroyView may have nulled the view before this posted Runnable runs.
						if (panZoomView != null) {
							panZoomView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
	}

	private void addArticleClickHandler(final PageDto leftPage, final PageDto rightPage) {
		panZoomView.setArticleClickHandler(new ArticleClickHandler() {
			@Override
			public void articleClicked(float xPosition, float yPosition) {
				final boolean singlePage = rightPage == null;
				// Positions are fractions of the view from 0 to 1; taps outside that range are
				// ignored.
				if ((xPosition < 0 || xPosition > 1) || (yPosition < 0 || yPosition > 1)) {
					//Not in article bit
				}
				else if (xPosition > .5f && PaperApp.isInLandscapeMode(getActivity()) && !singlePage) {
					// In a landscape spread the right half belongs to the right page, so 0.5 is
					// subtracted: x = 0.75 becomes 0.25.
					handleItemClick(xPosition - .5f, yPosition, rightPage, singlePage);
				}
				else {
					// The left page, with x unchanged, handles every other case, including
					// portrait and single pages.
					handleItemClick(xPosition, yPosition, leftPage, singlePage);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = (FrameLayout) inflater.inflate(R.layout.loading_fragment, null);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The existing children are cleared before re-adding, because addView throws if
		// panZoomView still has a parent from an earlier resume.
		if(!firstLoad){
			root.removeAllViews();
		}
		else{
			firstLoad = false;
		}
		panZoomView.setZOrderOnTop(PaperApp.isGalaxyNote);
		root.addView(panZoomView);
	}

	private void setSpread(PageDto leftPage, PageDto rightPage) {
		// The high-resolution paths are checked as local files; both pages of a spread must exist,
		// otherwise only the previews are shown.
		if (new File(leftPage.getHighResUrl()).exists() && new File(rightPage.getHighResUrl()).exists()) {
			panZoomView.setImages(leftPage.getPreviewUrl(), rightPage.getPreviewUrl(), false);
			panZoomView.setHighRes(leftPage.getHighResUrl(), true);
			panZoomView.setHighRes(rightPage.getHighResUrl(), false);
		}
		else {
			panZoomView.setImages(leftPage.getPreviewUrl(), rightPage.getPreviewUrl(), false);
		}
	}

	private void setSinglePage(PageDto page) {
		if (new File(page.getHighResUrl()).exists()) {
			panZoomView.setImages(page.getPreviewUrl(), null, false);
			panZoomView.setHighRes(page.getHighResUrl(), true);
		}
		else {
			panZoomView.setImages(page.getPreviewUrl(), null, false);
		}
	}

	private void handleItemClick(float xPosition, float yPosition, PageDto page, boolean singlePage) {
		if (page != null) {
			PagesActivity pagesActivity = (PagesActivity) getActivity();
			if (pagesActivity != null) {
				long articleId = ArticleService.getInstance(pagesActivity)
						.getArticleId(page, xPosition, yPosition, pagesActivity, singlePage);
				// UNKNOWN_LONG means no article was found at the tap, so the no-detail icon is
				// shown instead.
				if (articleId == Constants.UNKNOWN_LONG) {
					panZoomView.setShowNoDetailIcon(true);
				}
				else {
					panZoomView.setShowNoDetailIcon(false);
					ArticleViewActivity.startForResult(pagesActivity, page,
							articleId, pagesActivity.getPubDate(), sections);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// shutdownNow interrupts setup that is still running, and the nulled view makes the
		// pending reveal Runnable skip.
		executorService.shutdownNow();
		panZoomView = null;
	}
}

/*
 * Shows a paper's articles, with swipe interstitials mixed in, in a ViewPager that holds one
 * fragment per element, opening at a requested article and handing a page id back when Back is
 * pressed. onCreate loads the elements from ArticleService and jumps to the requested article. It
 * then lets InterstitialService insert interstitials relative to that position before the adapter
 * is refreshed. Each page selection updates the footer, counts forward swipes, records a view and
 * closes the reading time of the previous element through the shared timer. Connection, preference
 * and configuration changes all call notifyDataSetChanged, so getItemPosition can restyle or
 * rebuild article fragments.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.constants.RequestCodes;
import be.pellatix.red.mobile.android.ipaper.dto.ArticleDto;
import be.pellatix.red.mobile.android.ipaper.dto.ArticleViewElement;
import be.pellatix.red.mobile.android.ipaper.dto.PageDto;
import be.pellatix.red.mobile.android.ipaper.dto.SectionDto;
import be.pellatix.red.mobile.android.ipaper.dto.SwipeInterstitialDto;
import be.pellatix.red.mobile.android.ipaper.dto.ViewElement;
import be.pellatix.red.mobile.android.ipaper.receiver.ConnectionChangedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.ConnectionChangedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.HomeRefreshedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.HomeRefreshedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.LocalReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.RemoteReceiver;
import be.pellatix.red.mobile.android.ipaper.service.ArticleService;
import be.pellatix.red.mobile.android.ipaper.service.InterstitialService;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseFragmentActivity;
import be.pellatix.red.mobile.android.ipaper.ui.fragments.ArticleViewFragment;
import be.pellatix.red.mobile.android.ipaper.ui.fragments.InterstitialFragment;
import be.pellatix.red.mobile.android.ipaper.ui.views.PagesViewPagerScroller;
import be.pellatix.red.mobile.android.ipaper.util.ActivityUtil;
import be.pellatix.red.mobile.android.ipaper.util.ArrayUtil;
import be.pellatix.red.mobile.android.ipaper.util.CollectionUtil;
import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

public final class ArticleViewActivity extends BaseFragmentActivity implements ConnectionChangedHandler, HomeRefreshedHandler, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final RString RES = RString.getInstance();

    private static final String PAPER_ID = "PAPER_ID";
    private static final String PAPER_AVAILABLE = "PAPER_AVAILABLE";
    private static final String PUB_DATE = "PUB_DATE";
    private static final String ARTICLE_ID = "ARTICLE_ID";
    private static final String PAGE_ID = "PAGE_ID";
    private static final String SECTIONS = "SECTIONS";
    private static final String PAGE_PREFIX = " - p. ";
    private static final String SELECTED_ITEM_ID = "SELECTED_ITEM_ID";

    private ViewPager mPager;
    private ArticleAdapter mAdapter;
    private TimerUtil.Timer timer;
    private PagesViewPagerScroller viewPagerScroller;

    private List<ViewElement> viewElements;
    private boolean paperAvailable;
    private long paperId;
    private ArticleDto currentArticle;
    private SharedPreferences preferences;
    /**
     * Read and then reset to false by onConfigurationChanged; while true, the rotation skips its
     * time tracking.
     */
    public boolean assetClicked;
    private ArrayList<SectionDto> sections;

    private TextView footerPageNrTextView;
    private TextView footerPubDateTextView;
    private LinearLayout footer;
    private ArticleViewElement previousViewElement;
    /**
     * True only while onCreate runs, so the page selection caused by the initial jump is not
     * recorded as a view.
     */
    private boolean activityCreate;
    /**
     * -1 means no page has been selected yet, so the first selection is never counted as a swipe.
     */
    private int currentPosition = -1;

    private RemoteReceiver[] remoteReceivers;
    private LocalReceiver[] localReceivers;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.article_view_activity);
	activityCreate = true;
	remoteReceivers = new RemoteReceiver[] { new ConnectionChangedReceiver(this) };
	localReceivers = new LocalReceiver[] { new HomeRefreshedReceiver(this) };

	preferences = Preferences.getPreferences(this);
	preferences.registerOnSharedPreferenceChangeListener(this);

	footer = (LinearLayout) findViewById(R.id.article_date_and_page_number);
	footerPageNrTextView = (TextView) findViewById(R.id.article_pagenumber);
	footerPubDateTextView = (TextView) findViewById(R.id.article_date);

	paperId = getIntent().getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG);
	paperAvailable = getIntent().getBooleanExtra(PAPER_AVAILABLE, false);

	footerPubDateTextView.setText(getIntent().getStringExtra(PUB_DATE));

	sections = getIntent().getParcelableArrayListExtra(SECTIONS);
	viewElements = ArticleService.getInstance(this).getArticles(paperId);
	// With no elements the activity finishes, and the pager, adapter and scroller stay null.
	if (CollectionUtil.isEmpty(viewElements)) {
	    finish();
	} else {

	    mAdapter = new ArticleAdapter(getSupportFragmentManager());
	    mPager = (ViewPager) findViewById(R.id.article_view_container);
	    mPager.setAdapter(mAdapter);
	    mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(final int position) {
		    // Only forward moves count: going from position 3 to 4 increments the counter, while
		    // going from 4 to 3 does not.
		    if (currentPosition != -1 && currentPosition < position) {
			PaperApp.nrOfSwipes++;
		    }
		    currentPosition = position;
		    final ArticleViewElement viewElement = (ArticleViewElement) viewElements.get(position);
		    setFooterText(viewElement);

		    // Interstitials do not replace currentArticle, so Back still reports the page of the
		    // last real article that was shown.
		    if (!viewElement.isAd()) {
			currentArticle = (ArticleDto) viewElement;
		    }

		    final boolean inLandscapeMode = PaperApp.isInLandscapeMode(ArticleViewActivity.this);
		    if (!activityCreate) {
			viewElement.trackView(inLandscapeMode);
		    }
		    // Closes the reading time of the element being left; on the first selection
		    // previousViewElement may still be null.
		    trackTimeInView(previousViewElement, inLandscapeMode, false);
		    previousViewElement = viewElement;
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset,
			final int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
		}
	    });
	    viewPagerScroller = new PagesViewPagerScroller(this, mPager);

	    // The jump runs before interstitials are inserted, so it searches the list as loaded, and
	    // the position it reaches is what the interstitial service works from.
	    goToArticle(getIntent().getLongExtra(ARTICLE_ID, Constants.UNKNOWN_LONG));
	    currentPosition = mPager.getCurrentItem();
	    final InterstitialService interstitialService = InterstitialService.getInstance(this);
	    interstitialService.fillArticlesWithSwipeInterstitials(paperId, viewElements, currentPosition);

	    // The list may have grown through the inserted interstitials, so the adapter must recount.
	    mAdapter.notifyDataSetChanged();

	    // Covers a start at position 0, setting up the timer, footer and previous element that
	    // onPageSelected would otherwise set.
	    if (currentPosition == 0) {
		final ArticleViewElement firstViewElement = (ArticleViewElement) viewElements.get(0);
		trackTimeInView(firstViewElement, PaperApp.isInLandscapeMode(this), false);
		setFooterText(firstViewElement);
		previousViewElement = firstViewElement;
	    }
	    activityCreate = false;
	}
    }

    /**
     * Interstitials hide the whole footer; an article on page 7 shows " - p. 7" next to the
     * publication date.
     */
    private void setFooterText(final ViewElement viewElement) {
	if (viewElement.isAd()) {
	    footer.setVisibility(View.GONE);
	} else {
	    ActivityUtil.setTextAndMakeVisible(footerPageNrTextView,
		    PAGE_PREFIX + ((ArticleDto) viewElement).getPageNumber());
	    footer.setVisibility(View.VISIBLE);
	    footerPubDateTextView.setVisibility(View.VISIBLE);
	}
    }

    @Override
    protected void onDestroy() {
	preferences.unregisterOnSharedPreferenceChangeListener(this);
	// mPager stays null when onCreate finished early without articles
	if (mPager != null) {
	    mPager.clearOnPageChangeListeners();
	}
	super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Jumps to the article chosen on the semantic screen; an absent id arrives as UNKNOWN_LONG,
	// which goToArticle ignores.
	if (requestCode == RequestCodes.SEMANTIC_RESULT && data != null) {
	    final long articleId = data.getLongExtra(SELECTED_ITEM_ID, Constants.UNKNOWN_LONG);
	    goToArticle(articleId);
	}
    }

    /**
     * Passes the current timer to TrackingUtil and keeps the timer it returns, so timing state
     * carries from one call to the next.
     */
    private void trackTimeInView(final ViewElement viewElement, final boolean landscapeMode,
	    final boolean afterRotation) {
	timer = TrackingUtil.trackElapsedTime(timer, true, viewElement, landscapeMode, afterRotation);

    }

    @Override
    public void onBackPressed() {
	final long returnPageId = getReturnPageId();
	final Intent returningIntent = new Intent();
	returningIntent.putExtra(SELECTED_ITEM_ID, returnPageId);
	setResult(RESULT_OK, returningIntent);
	super.onBackPressed();
    }

    /**
     * Reports the PAGE_ID extra if the reader is still on the article the screen opened with, the
     * current article's own page otherwise, and UNKNOWN_LONG if no article was ever set. For
     * example, opened on article 10 from page 5 and then swiped to article 11 on page 6, it
     * returns 6.
     */
    private long getReturnPageId() {
	final Intent intent = getIntent();
	final long initialArticleId = intent.getLongExtra(ARTICLE_ID, Constants.UNKNOWN_LONG);

	return currentArticle != null ? (currentArticle.getId() == initialArticleId ? intent
		.getLongExtra(PAGE_ID, Constants.UNKNOWN_LONG.longValue()) : currentArticle.getPageId())
		: Constants.UNKNOWN_LONG.longValue();
    }

    /**
     * A linear search that skips interstitials; the first matching id wins, and an unknown or
     * unmatched id leaves the pager where it is.
     */
    private void goToArticle(final long articleId) {
	if (articleId != Constants.UNKNOWN_LONG.longValue()) {
	    for (int i = 0; i < viewElements.size(); i++) {
		final ArticleViewElement viewElement = (ArticleViewElement) viewElements.get(i);
		if (!viewElement.isAd()) {
		    final ArticleDto articleDto = (ArticleDto) viewElement;
		    if (articleDto.getId() == articleId) {
			articleDto.trackOpenedByTapping();
			currentArticle = articleDto;
			viewPagerScroller.jumpToPosition(i);
			break;
		    }
		}
	    }
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	// Receivers are only registered while resumed and are paired with the unregister calls in
	// onPause.
	RemoteReceiver.register(this, remoteReceivers);
	LocalReceiver.register(this, localReceivers);
	TimerUtil.start(timer);
    }

    @Override
    protected void onPause() {
	super.onPause();
	RemoteReceiver.unregister(this, remoteReceivers);
	LocalReceiver.unregister(this, localReceivers);
	// Records the time spent on the visible element whenever the screen leaves the foreground.
	trackTimeInView(viewElements.get(mPager.getCurrentItem()), PaperApp.isInLandscapeMode(this), false);
    }

    public static void startForResult(final Activity context, final PageDto pageDto, final long articleId,
	    final String pubDate, final ArrayList<SectionDto> sections) {
	startForResult(context, pageDto.getPaperId(), pageDto.isPaperAvailable(), pageDto.getPageId(),
		articleId, pubDate, sections);
    }

    private static void startForResult(final Activity context, final long paperId, final boolean paperAvailable,
	    final long pageId, final long articleId, final String pubDate, final ArrayList<SectionDto> sections) {
	// Nothing is started when no article id is known.
	if (articleId != Constants.UNKNOWN_LONG.longValue()) {
	    final Intent intent = new Intent(context, ArticleViewActivity.class);
	    intent.putExtra(PAPER_ID, paperId);
	    intent.putExtra(PUB_DATE, pubDate);
	    intent.putExtra(PAPER_AVAILABLE, paperAvailable);
	    intent.putExtra(PAGE_ID, pageId);
	    intent.putExtra(ARTICLE_ID, articleId);
	    intent.putParcelableArrayListExtra(SECTIONS, sections);
	    context.startActivityForResult(intent, RequestCodes.ARTICLE_RESULT);
	}
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	if (!assetClicked) {
	    // The orientation flag is inverted because the configuration already reflects the new
	    // orientation, while the elapsed time belongs to the old one.
	    trackTimeInView(viewElements.get(currentPosition), !PaperApp.isInLandscapeMode(this), true);
	}
	assetClicked = false;
	// Makes the adapter call getItemPosition, which rebuilds tablet article fragments laid out for
	// the other orientation.
	mAdapter.notifyDataSetChanged();
    }

    public void jumpToNextArticle() {
	viewPagerScroller.jumpToNext();
    }

    public void jumpToPreviousArticle() {
	viewPagerScroller.jumpToPrevious();
    }

    public class ArticleAdapter extends FragmentStatePagerAdapter {

	public ArticleAdapter(final FragmentManager fm) {
	    super(fm);
	}

	@Override
	public Fragment getItem(final int position) {
	    final ArticleViewElement viewElement = (ArticleViewElement) viewElements.get(position);
	    final Fragment fragment;
	    if (viewElement.isAd()) {
		fragment = InterstitialFragment.newInstance((SwipeInterstitialDto) viewElement);
	    } else {
		// The previous and next titles feed the fragment's navigation; an interstitial neighbour
		// gets the localized ad label, and a missing neighbour gets null.
		final boolean hasPrevious = position > 0;
		final boolean hasNext = position < viewElements.size() - 1;
		final String prevTitle = getTitle(hasPrevious, position - 1);
		final String nextTitle = getTitle(hasNext, position + 1);
		fragment = ArticleViewFragment.newInstance(paperAvailable, paperId, (ArticleDto) viewElement,
			prevTitle, nextTitle, hasPrevious, hasNext, sections, position);
	    }
	    return fragment;
	}

	private String getTitle(final boolean exists, final int index) {
	    String title = null;
	    if (exists) {
		final ArticleViewElement viewElement = (ArticleViewElement) viewElements.get(index);
		if (viewElement.isAd()) {
		    title = RES.get(ArticleViewActivity.this, R.string.ad);
		} else {
		    title = ((ArticleDto) viewElements.get(index)).getTitle();
		}
	    }
	    return title;
	}

	@Override
	public int getCount() {
	    return viewElements.size();
	}

	/**
	 * Interstitial fragments always return POSITION_NONE and are rebuilt on every refresh. Article
	 * fragments have their font size updated in place and are kept, except on a tablet whose
	 * orientation no longer matches the fragment's.
	 */
	@Override
	public int getItemPosition(final Object object) {
	    int position = POSITION_NONE;
	    if (object instanceof ArticleViewFragment) {
		final ArticleViewFragment articleViewFragment = (ArticleViewFragment) object;
		if (Preferences.getPreferredFontSize(ArticleViewActivity.this) != articleViewFragment.getTextSize()) {
		    articleViewFragment.updateTextSize(ArticleViewActivity.this);
		}

		if (!PaperApp.isTablet(ArticleViewActivity.this)
			|| PaperApp.isInLandscapeMode(ArticleViewActivity.this) == articleViewFragment.isLandscape()) {
		    position = POSITION_UNCHANGED;
		} // if not true then keep new POSITION_NONE
		// for orientation change
	    }
	    return position;
	}

    }

    @Override
    public void handleConnectionChange(final boolean hasFastInternet) {
	mAdapter.notifyDataSetChanged();
    }

    @Override
    public void homeRefreshed(final long[] availablePaperIds) {
	// paperAvailable only changes when a DMZ id is known for this paper, and only fragments
	// created afterwards receive the new value.
	final Long paperDmzId = PaperApp.paperService.getPaperDmzId(paperId);
	if (paperDmzId != null) {
	    paperAvailable = ArrayUtil.contains(availablePaperIds, paperDmzId);
	}
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
	mAdapter.notifyDataSetChanged();
    }
}

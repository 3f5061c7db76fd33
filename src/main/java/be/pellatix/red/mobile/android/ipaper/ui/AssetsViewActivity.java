/*
 * Shows an article's high-resolution assets in a full-screen pager with a caption and credit
 * overlay. onCreate reads the asset rows from ArticleDao into an array, and the adapter builds one
 * AssetsViewFragment per entry from its URL. Each page selection swaps the caption text. A static
 * full-screen flag, flipped by toggleCaptionCreditAndActionBar, hides the caption and the action
 * bar together. A timer measures viewing time, which is reported on pause and on rotation.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.provider.dao.ArticleDao;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseFragmentActivity;
import be.pellatix.red.mobile.android.ipaper.ui.fragments.AssetsViewFragment;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;
import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

public final class AssetsViewActivity extends BaseFragmentActivity {

    private static final String ARTICLE_ID = "ARTICLE_ID";

    private static final int PAGE_MARGIN = 50;
    private static final float CAPTION_AND_CREDIT_TEXT_SIZE = 16f;

    /**
     * Static, so the choice persists across instances of this activity within the process; it
     * starts true, so the first opening hides the caption and the action bar.
     */
    private static boolean isFullScreen = true;

    private AssetsDto[] assets;
    private TextView captionAndCreditView;

    private TimerUtil.Timer timer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Window features must be requested before setContentView.
	requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

	setContentView(R.layout.assets_view_activity);

	initializeAssets();

	captionAndCreditView = (TextView) findViewById(R.id.assets_view_text);
	captionAndCreditView.setTextSize(CAPTION_AND_CREDIT_TEXT_SIZE);

	// Fills the first asset's caption directly, since the initial page does not go through
	// onPageSelected.
	setCaptionAndCredit(0);
	setCaptionAndCreditVisibility();
	setActionBarVisibility();

	final AssetsAdapter adapter = new AssetsAdapter(getSupportFragmentManager());

	final ViewPager pager = (ViewPager) findViewById(R.id.assets_view_container);
	pager.setAdapter(adapter);
	pager.setPageMargin(PAGE_MARGIN);
	pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

	    @Override
	    public void onPageSelected(final int position) {
		setCaptionAndCredit(position);
		setCaptionAndCreditVisibility();
	    }

	    @Override
	    public void onPageScrolled(final int position, final float positionOffset,
		    final int positionOffsetPixels) {
	    }

	    @Override
	    public void onPageScrollStateChanged(final int state) {
	    }
	});

	timer = TimerUtil.start();
    }

    @Override
    protected void onPause() {
	super.onPause();
	trackTimeOnAsset(PaperApp.isInLandscapeMode(this));
    }

    @Override
    protected void onResume() {
	super.onResume();
	TimerUtil.start(timer);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// The orientation is inverted because the configuration already shows the new one, while the
	// time measured belongs to the old one; the timer is then restarted for the next stretch.
	trackTimeOnAsset(!PaperApp.isInLandscapeMode(this));
	TimerUtil.start(timer);
    }

    private void trackTimeOnAsset(final boolean landscape) {
	// Without a timer nothing is reported; a fresh timer is created so later calls have one to
	// report.
	if (timer != null) {
	    if (landscape) {
		TrackingUtil.trackTiming("landscape asset leestijd", timer.getElapsedSeconds());
	    } else {
		TrackingUtil.trackTiming("portrait asset leestijd", timer.getElapsedSeconds());
	    }
	} else {
	    timer = new TimerUtil.Timer();
	}

    }

    /**
     * The array is sized by the row count and indexed by cursor position, so assets keep the
     * query's row order. A null cursor leaves assets null, which gives zero pages, and the cursor
     * is closed even if a column lookup throws.
     */
    private void initializeAssets() {
	final long articleId = getIntent().getLongExtra(ARTICLE_ID, Constants.UNKNOWN_LONG);
	final String[] columns = new String[] { "asset_caption", "asset_credit", "asset_highres_url" };
	final Cursor assetsDb = ArticleDao.getInstance(this).getAssets(articleId, columns);
	if (assetsDb != null) {
	    try {
		final int captionIdx = assetsDb.getColumnIndexOrThrow("asset_caption");
		final int creditIdx = assetsDb.getColumnIndexOrThrow("asset_credit");
		final int highresUrlIdx = assetsDb.getColumnIndexOrThrow("asset_highres_url");

		assets = new AssetsDto[assetsDb.getCount()];
		while (assetsDb.moveToNext()) {
		    final String caption = assetsDb.getString(captionIdx);
		    final String credit = assetsDb.getString(creditIdx);
		    final String highresUrl = assetsDb.getString(highresUrlIdx);
		    assets[assetsDb.getPosition()] = new AssetsDto(highresUrl, caption, credit);
		}
	    } finally {
		CursorUtil.closeQuietly(assetsDb);
	    }
	}
    }

    public static void start(final Context context, final long articleId) {
	final Intent intent = new Intent(context, AssetsViewActivity.class);
	intent.putExtra(ARTICLE_ID, articleId);
	context.startActivity(intent);
    }

    public void toggleCaptionCreditAndActionBar() {
	isFullScreen = !isFullScreen;
	setCaptionAndCreditVisibility();
	setActionBarVisibility();
    }

    private void setCaptionAndCredit(final int position) {
	// A null array or an out-of-range position leaves the previous text unchanged.
	if (assets != null && position < assets.length && position >= 0) {
	    captionAndCreditView.setText(assets[position].captionAndCredit);
	}
    }

    private void setCaptionAndCreditVisibility() {
	// The caption is hidden in full-screen mode, or when the asset had neither caption nor credit
	// and its text is therefore empty.
	if (isFullScreen || TextUtils.isEmpty(captionAndCreditView.getText())) {
	    captionAndCreditView.setVisibility(View.GONE);
	} else {
	    captionAndCreditView.setVisibility(View.VISIBLE);
	}
    }

    private void setActionBarVisibility() {
	final ActionBar actionBar = getSupportActionBar();
	if (isFullScreen) {
	    actionBar.hide();
	} else {
	    actionBar.show();
	}
    }

    private class AssetsDto {

	private final String highresUrl;
	private final String captionAndCredit;

	private AssetsDto(final String highresUrl, final String caption, final String credit) {
	    this.highresUrl = highresUrl;
	    captionAndCredit = concatCaptionAndCredit(caption, credit);
	}

	/**
	 * With both parts the result is "caption\ncredit", with one part it is that part alone, and
	 * with neither it is null, so no blank caption is shown.
	 */
	private String concatCaptionAndCredit(final String caption, final String credit) {
	    final boolean creditIsNotEmpty = StringUtils.isNotEmpty(credit);
	    final boolean captionIsNotEmpty = StringUtils.isNotEmpty(caption);
	    final String captionAndCredit;
	    if (creditIsNotEmpty || captionIsNotEmpty) {
		final StringBuilder text = new StringBuilder();
		if (captionIsNotEmpty) {
		    text.append(caption);
		    if (creditIsNotEmpty) {
			text.append("\n");
		    }
		}

		if (creditIsNotEmpty) {
		    text.append(credit);
		}
		captionAndCredit = text.toString();
	    } else {
		captionAndCredit = null;
	    }
	    return captionAndCredit;
	}
    }

    public class AssetsAdapter extends FragmentStatePagerAdapter {

	public AssetsAdapter(final FragmentManager fm) {
	    super(fm);
	}

	@Override
	public Fragment getItem(final int position) {
	    return AssetsViewFragment.newInstance(assets[position].highresUrl);
	}

	@Override
	public int getCount() {
	    // A missing asset list gives zero pages, so getItem is never asked to index a null array.
	    return assets == null ? 0 : assets.length;
	}
    }
}

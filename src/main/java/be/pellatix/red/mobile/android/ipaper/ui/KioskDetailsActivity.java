/*
 * Shows the books of one newspaper issue as a large preview with thumbnails, and sends a tap
 * either straight to the pages screen or through payment validation first. The paper to show is
 * picked in handleOnResume: a deeplink publication date, then after a zone switch the saved
 * publication date in the new zone, otherwise the intent's paper id, and finally the first cached
 * book's paper or the newest paper with first pages downloaded. The books list, selectedPosition
 * and pubDateInMS are shared by every handler and survive rotation through the saved instance
 * state. Local receivers registered in resume and unregistered in pause deliver download,
 * cancellation and validation events that update the cached books and the preview.
 */
package be.pellatix.red.mobile.android.ipaper.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.KioskDetailDto;
import be.pellatix.red.mobile.android.ipaper.dto.PageViewElement;
import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PaperDao;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadCancelledHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadCancelledReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadProgressListener;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadValidatedHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.DownloadValidatedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.InputValidationHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.InputValidationReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.LargeUpdateCanceledHandler;
import be.pellatix.red.mobile.android.ipaper.receiver.LargeUpdateCanceledReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.LocalReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.PaperDownloadedReceiver;
import be.pellatix.red.mobile.android.ipaper.service.Facade;
import be.pellatix.red.mobile.android.ipaper.ui.adapters.KioskDetailThumbAdapter;
import be.pellatix.red.mobile.android.ipaper.ui.comp.OptionsMenuHandlerImpl;
import be.pellatix.red.mobile.android.ipaper.ui.views.KioskDetailPreview;
import be.pellatix.red.mobile.android.ipaper.util.ActivityUtil;
import be.pellatix.red.mobile.android.ipaper.util.BitmapUtil;
import be.pellatix.red.mobile.android.ipaper.util.CollectionUtil;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;
import be.pellatix.red.mobile.android.ipaper.util.DateUtil;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadProgressUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadQueueUtil;
import be.pellatix.red.mobile.android.ipaper.util.ScreenUtil;
import be.pellatix.red.mobile.android.ipaper.util.ThreadUtil;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;

public final class KioskDetailsActivity extends BasePaperActivity implements LargeUpdateCanceledHandler, DownloadCancelledHandler,
		DownloadValidatedHandler, InputValidationHandler {

	private static final String TAG = "KioskDetailsActivity";

	public static final String PAPER_ID = "PAPER_ID";
	private static final String SELECTED_POSITION = "SELECTED_POSITION";
	private static final String PUB_DATE_IN_MS = "PUB_DATE_IN_MS";
	private static final String BOOKS = "BOOKS";
	private static final String IS_MOST_RECENT_PAPER = "IS_MOST_RECENT_PAPER";
	/**
	 * Equals 604,800,000 ms; the int product stays below Integer.MAX_VALUE, so it is exact before
	 * widening to long.
	 */
	private static final long WEEK_MILLISECONDS = 7 * 24 * 60 * 60 * 1000;
	private static final String IS_DEEPLINK_START = "IS_DEEPLINK_START";
	private static final String VOUCHER_CODE = "VOUCHER_CODE";
	private static final String EMAIL = "EMAIL";
	private static final String DEEPLINK_START_FAILED = "DEEPLINK_START_FAILED";

	/**
	 * Projection for the paper lookups; getPaperIdByPubDate reads the same column name back from
	 * the cursor.
	 */
	private static final String[] PAPER_ID_COLUMN = {"paper_id"};
	/**
	 * Caps the portrait thumbnail height in pixels and is also the decode size for every thumbnail
	 * bitmap.
	 */
	private static final int MAX_HEIGHT = 250;

	/**
	 * Index into books; prepareLayout resets it to 0 when a reload leaves fewer books than this.
	 */
	private int selectedPosition = 0;

	@Bind(R.id.kiosk_details_view_pager)
	KioskDetailPreview kioskDetailPreview;
	private PaperDao paperDao;
	private View[] viewsToDisable;

	@Nullable
	@Bind(R.id.kiosk_detail_thumbs_grid)
	GridView thumbGrid;

	@Bind(R.id.kiosk_details_separator)
	View separator;

	/**
	 * Null when the app version is deprecated, which is why handleOnPause checks it before
	 * unregistering.
	 */
	private LocalReceiver[] receivers;

	private ArrayList<KioskDetailDto> books;
	/**
	 * Publication date of the first loaded book; after a zone switch it is used to find the same
	 * issue in the new zone.
	 */
	private long pubDateInMS;
	/**
	 * Alive only while the exit confirmation toast counts as visible; see onBackPressed.
	 */
	private Thread confirmationTimer;
	/**
	 * Zone captured at creation; a mismatch with PaperApp.zoneCode on resume triggers a reload.
	 */
	private String currentZoneCode;
	private String voucherCode;
	private String email;

	/**
	 * True while a deeplink start is pending; cleared once the pages open or validation starts.
	 */
	private boolean startWithPubDate;
	/**
	 * Payment validations returned to onActivityResult before the facade existed; onFacadeCreated
	 * drains them.
	 */
	private final Collection<KioskDetailDto> queuedValidationDtos = new ArrayList<>();


	public KioskDetailsActivity() {
		super(new OptionsMenuHandlerImpl(R.menu.kiosk_detail_menu));
	}

	public static void start(final Context context, final Long paperId, final boolean isMostRecentPaper,
							 final boolean deeplinkStartFailed) {
		context.startActivity(createIntent(context, paperId, isMostRecentPaper, deeplinkStartFailed));
	}

	public static Intent createIntent(final Context context, final Long paperId, final boolean isMostRecentPaper,
										final boolean deeplinkStartFailed) {
		final Intent intent = new Intent(context, KioskDetailsActivity.class);
		intent.putExtra(PAPER_ID, paperId);
		intent.putExtra(IS_MOST_RECENT_PAPER, isMostRecentPaper);
		intent.putExtra(DEEPLINK_START_FAILED, deeplinkStartFailed);

		// CLEAR_TOP removes activities stacked above an existing instance of this activity, so the
		// most recent paper becomes the top screen again.
		if (isMostRecentPaper) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return intent;
	}

	/**
	 * Deeplink entry: the date string must be in ddMMyyyy form; the paper id is resolved later in
	 * handleDeeplinkIfAvailable from PUB_DATE_IN_MS.
	 */
	public static void start(final Context context, final String pubDateString, final String voucherCode, final String email) {
		final Long pubDate = DateUtil.dateStringToMs(pubDateString, "ddMMyyyy");
		final Intent intent = new Intent(context, KioskDetailsActivity.class);
		intent.putExtra(PUB_DATE_IN_MS, pubDate);
		intent.putExtra(VOUCHER_CODE, voucherCode);
		intent.putExtra(EMAIL, email);
		intent.putExtra(IS_MOST_RECENT_PAPER, false);
		intent.putExtra(IS_DEEPLINK_START, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	protected void handleOnCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.kiosk_details_activity);
		ButterKnife.bind(this);
		// Set before the deprecation check, so getViewsToDisable has an array even when the rest
		// of setup is skipped.
		viewsToDisable = new View[]{kioskDetailPreview};

		currentZoneCode = PaperApp.zoneCode;

		// With a deprecated version nothing else is set up; handleOnResume skips its work under
		// the same flag.
		if (!PaperApp.versionDeprecated) {
			receivers = new LocalReceiver[]{new DownloadCancelledReceiver(this), new PaperDownloadedReceiver(this), new LargeUpdateCanceledReceiver(this), new DownloadValidatedReceiver(this),
					new InputValidationReceiver(this)};
			paperDao = PaperDao.getInstance(this);

			ActivityUtil.setGradientBackground(findViewById(R.id.kiosk_detail_container), this);
			separator.setBackgroundResource(R.color.pub_first_color);

			if (inLandscape()) {
				setupLandscapeElements(separator);
			}

			// Restored books make handleOnResume skip the reload unless the zone changed
			// meanwhile.
			if (savedInstanceState != null) {
				selectedPosition = savedInstanceState.getInt(SELECTED_POSITION);
				pubDateInMS = savedInstanceState.getLong(PUB_DATE_IN_MS);
				books = getSavedBooks(savedInstanceState);
			}

			if (getIntent().getBooleanExtra(DEEPLINK_START_FAILED, false)) {
				showDialog(Dialogs.DEEPLINKING_WRONG_URI);
			}
		}
	}

	/**
	 * The grid exists only in the layout variant that declares it (it is bound as optional), so
	 * its presence decides the landscape branch.
	 */
	private boolean inLandscape() {
		return thumbGrid != null;
	}

	private void setupLandscapeElements(View separator) {
		// For a 1280 px wide screen the separator gets 64 px side margins and the thumbnail grid a
		// width of 512 px.
		final int currentWidth = ScreenUtil.getCurrentWidth(ScreenUtil.getDisplay(this));
		final int separatorMargin = currentWidth / 20;
		final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) separator.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.setMargins(separatorMargin, 0, separatorMargin, 0);
		}
		final ViewGroup.LayoutParams gridParams = thumbGrid.getLayoutParams();
		gridParams.width = (int) (currentWidth / 2.5);
	}

	@Override
	protected Collection<KioskDetailDto> getKioskDetailDtos() {
		return books;
	}

	@Override
	protected void handleOnResume() {
		if (!PaperApp.versionDeprecated) {
			PaperApp.appWasAlreadyLaunched = true;
			checkNewVersion();
			LocalReceiver.register(this, receivers);
			PaperApp.nrOfSwipes = 0;

			// Runs before the reload check because a found deeplink nulls books, which forces
			// reloadData with the deeplinked paper id.
			final long paperId = handleDeeplinkIfAvailable(getIntent());

			// Reload only when nothing is cached or the zone changed; a rotation keeps the
			// restored books.
			if (books == null || !currentZoneCode.equals(PaperApp.zoneCode)) {
				reloadData(paperId);
			}
			// Checked again because loadData leaves books null when no paper id resolves.
			if (books != null) {
				prepareLayout();
			}
			registerProgressListener();
		}
	}

	private void checkNewVersion() {
		// dialog will be shown if new version is available,
		// and if you didn't encounter it for at least one week
		if (PaperApp.newVersionAvailable && reminderMoreThanWeekAgo()) {
			showDialog(Dialogs.NEW_VERSION_AVAILABLE);
			// set last checked date
			Preferences.LAST_VERSION_REMINDER.setValue(this, System.currentTimeMillis());
		}
	}

	private boolean reminderMoreThanWeekAgo() {
		final long lastReminder = Preferences.LAST_VERSION_REMINDER.getValueAsLong(this);
		// The gap since the stored reminder must exceed 604,800,000 ms; exactly one week is not
		// enough.
		return System.currentTimeMillis() - lastReminder > WEEK_MILLISECONDS;
	}

	public void handleItemClick(final boolean clickOnIcon) {
		goToPagesActivity(clickOnIcon, null, null);
	}


	@SuppressWarnings("CovariantEquals")
	/**
	 * Handles the deeplink and returns the paperId connected to the given pubDate.
	 * @return The paperId linked to the pubDate of the deeplink. Or Constants.UNKNOWN_LONG if no paper could be found.
	 */
	private long handleDeeplinkIfAvailable(final Intent intent) {
		// The extra is removed once read, so later resumes with the same intent do not replay the
		// deeplink.
		setStartWithPubDate(intent.getBooleanExtra(IS_DEEPLINK_START, false));
		if (startWithPubDate) {
			intent.removeExtra(IS_DEEPLINK_START);
			// A missing date falls through to the newest paper query in getPaperIdCursor.
			final long pubDateInMs = intent.getLongExtra(PUB_DATE_IN_MS, Constants.UNKNOWN_LONG);
			final long paperId = getPaperIdByPubDate(pubDateInMs);
			if (paperId != Constants.UNKNOWN_LONG) {
				email = intent.getStringExtra(EMAIL);
				voucherCode = intent.getStringExtra(VOUCHER_CODE);
				books = null;
				return paperId;
			} else {
				// No paper found, so the deeplink flag is cleared and startWithPubDate will not
				// open anything.
				setStartWithPubDate(false);
				if (pubDateInMs != 0) { // only show if a pubDate was specified in the deeplink.
					DialogUtil.showDialog(this, Dialogs.DEEPLINKING_OLD_PAPER);
				}
			}
		}
		return Constants.UNKNOWN_LONG;
	}

	private long getPaperIdByPubDate(final long pubDateInMs) {
		final Cursor paper = getPaperIdCursor(pubDateInMs);
		if (paper != null) {
			try {
				// Only the first row is read; the finally block closes the cursor whether or not a
				// row was found.
				if (paper.moveToNext()) {
					return paper.getLong(paper.getColumnIndexOrThrow("paper_id"));
				}
			} finally {
				CursorUtil.closeQuietly(paper);
			}
		}
		return Constants.UNKNOWN_LONG;
	}

	private Cursor getPaperIdCursor(final long pubDateInMs) {
		// UNKNOWN_LONG selects the newest paper of the current zone instead of a date match.
		return pubDateInMs != Constants.UNKNOWN_LONG ? paperDao.getPaperByPubDate(pubDateInMs, PaperApp.zoneCode, PAPER_ID_COLUMN) : paperDao.getNewestPaper(this, PaperApp.zoneCode, PAPER_ID_COLUMN);
	}

	private void reloadData(final long paperId) {
		loadData(getPaperIdToLoad(paperId));
	}

	private Long getPaperIdToLoad(final long paperId) {
		return paperId == Constants.UNKNOWN_LONG ? getPaperIdToLoad() : paperId;
	}

	private void prepareLayout() {
		// A reload can return fewer books than the saved position; for example position 2 with two
		// books resets to 0.
		if (selectedPosition >= books.size()) {
			selectedPosition = 0;
		}

		setPubDate();
		showThumbs();
		kioskDetailPreview.setBook(this, getSelectedBook());
	}

	@Override
	protected void goToPagesActivity() {
		goToPagesActivity(false, voucherCode, email);
	}

	private long getPaperIdToLoad() {
		long paperId = getPaperIdForCurrentZone();
		if (paperId == Constants.UNKNOWN_LONG) { // case when book of previous zone is available
			paperId = getMainOrMostRecentPaperId();
		}
		return paperId;
	}

	/**
	 * Prefers the paper of the first cached book; only without books does it ask the service, and
	 * a null answer becomes UNKNOWN_LONG so loadData loads nothing.
	 */
	private long getMainOrMostRecentPaperId() {
		final Long paperId = getPaperIdAtPosition(0);
		final long mainOrMostRecentPaperId;
		if (paperId != null) {
			// return cached
			mainOrMostRecentPaperId = paperId;
		} else {
			// will return the recent paper only if this was downloaded with all first pages
			Long mostRecentPaperId = PaperApp.paperService.getNewestPaperIdIfDownloadedFirstPageOfBooks();
			if (mostRecentPaperId == null) {
				mostRecentPaperId = Constants.UNKNOWN_LONG;
			}

			mainOrMostRecentPaperId = mostRecentPaperId;
		}

		return mainOrMostRecentPaperId;
	}


	@Override
	protected void handleOnPause() {
		// receivers stays null when the version is deprecated.
		if (receivers != null) {
			LocalReceiver.unregister(this, receivers);
		}
		hideProgress();
		DownloadProgressUtil.unregisterProgressListener(downloadProgressListener);
	}

	@Override
	protected PageViewElement getSelectedViewElement() {
		return getViewElement(selectedPosition);
	}

	@Override
	public PageViewElement getViewElement(int position) {
		// Missing books or an out-of-range position give null; getSelectedBook and
		// selectedBookNeedsUpdate depend on that.
		return (books != null && position >= 0 && position < books.size()) ? books.get(position) : null;
	}


	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putInt(SELECTED_POSITION, selectedPosition);
		outState.putLong(PUB_DATE_IN_MS, pubDateInMS);
		// Books are parceled so a rotation restores them without a database reload.
		outState.putParcelableArrayList(BOOKS, books);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results for request code 129 carry the paper id, book id and click source; a non-OK
		// result with data shows a dialog built from its extras instead.
		if (requestCode == 129) {
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					final long paperId = data.getLongExtra("ARG_PAPER_ID", Constants.UNKNOWN_LONG);
					final long bookId = data.getLongExtra("ARG_BOOK_ID", Constants.UNKNOWN_LONG);
					final boolean clickOnIcon = data.getBooleanExtra("ARG_CLICK_ON_ICON", false);

					// bookId is matched against each book's first page id; UNKNOWN_LONG picks the
					// paper's first book.
					final KioskDetailDto kioskDetailDto = getKioskDetailDto(paperId, bookId);

					if (getFacade() != null) {
						getFacade().startValidatePaymentTask(kioskDetailDto, clickOnIcon);
					} else {
						// Queued until onFacadeCreated, which replays it with clickOnIcon set to
						// true.
						queuedValidationDtos.add(kioskDetailDto);
					}
				} else {
					// show dialog to explain to the user that the validation was aborted
					showDialog(12, data.getExtras());
				}
			}
		}

		// Every result, request 129 included, is offered to PaperApp.getIabHelper() first and
		// reaches super only if that helper reports it did not handle it.
		if (!PaperApp.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onFacadeCreated() {
		for (final KioskDetailDto queuedValidationTask : queuedValidationDtos) {
			getFacade().startValidatePaymentTask(queuedValidationTask, true);
		}
		queuedValidationDtos.clear();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// While the selected book is validating payment the item is consumed with true and super
		// never sees it; with no books the menu behaves normally.
		return CollectionUtil.isEmpty(books) ? super.onOptionsItemSelected(item) : books.get(selectedPosition).isValidating() || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Double-back exit when opened as the most recent paper: the first press shows a toast and
		// starts a timer thread, and a second press while that thread sleeps goes to super and
		// clears appWasAlreadyLaunched.
		if (getIntent().getBooleanExtra(IS_MOST_RECENT_PAPER, false) && !isToastVisible()) {
			DialogUtil.showConfirmExitToast(this);
			startTimeOut();
		} else {
			PaperApp.appWasAlreadyLaunched = false;
			super.onBackPressed();
		}
	}

	@Override
	protected View[] getViewsToDisable() {
		return viewsToDisable;
	}

	@Override
	public ViewGroup getProgressBarViewContainer() {
		return kioskDetailPreview;
	}

	@Override
	public void handleRefreshSsoTokenDone(final long paperId, final long bookId, final boolean success, final boolean clickOnIcon) {
		// Validation flags are cleared for every outcome; a new validation starts only on success
		// for a known paper.
		if (books != null) {
			validationDone(paperId);
		}
		if (paperId != Constants.UNKNOWN_LONG && success) {
			getFacade().startValidatePaymentTask(getKioskDetailDto(paperId, bookId), clickOnIcon);
		}
	}

	@Override
	public void handleVoucherCode(final long paperId, final long bookId, final String voucherCode, final String email, final boolean clickOnIcon) {
		if (paperId != Constants.UNKNOWN_LONG) {
			// The final false sets this path apart from the deeplink path in goToPagesActivity,
			// which passes true.
			getFacade().startValidatePaymentTask(getKioskDetailDto(paperId, bookId), clickOnIcon, voucherCode, email, false);
		}
	}

	@Override
	public void handleDownloadValidated(final PaperDto paperDto, final String paperUrl, final String postPaymentUrl, final boolean clickOnIcon) {
		validationDone(paperDto.getPaperId());
		// While a background fetch runs, the service handoff is skipped and only the validating
		// flag and progress are reset.
		if (!PaperApp.backgroundFetchStarted) {
			PaperApp.paperService.handleDownloadValidated(this, paperUrl, postPaymentUrl, paperDto, getPubDate());
		}
	}

	@Override
	public void handleDownloadCancelled(final long paperId) {
		hideProgressIfPaperIsSelected(paperId);
	}

	@Override
	public void handlePaperFastDownloaded(final long paperId, final long bookId) {
		// The cached state is updated first, so the icon and later goToPagesActivity decisions see
		// DOWNLOADED_FAST.
		updateKioskDetailDtosDownloadState(paperId, DownloadState.DOWNLOADED_FAST);
		if (selectedBookNeedsUpdate(paperId)) {
			kioskDetailPreview.showDownloadStateIcon(DownloadState.DOWNLOADED_FAST);
		}
		// The pages open only if the finished paper is still selected; the book is found by id
		// with a fallback to the first book, and a RuntimeException while opening is logged
		// instead of ending the activity.
		if (hideProgressIfPaperIsSelected(paperId)) {
			final Long selectedPaperId = getSelectedPaperId();
			if (selectedPaperId != null && paperId == selectedPaperId) {
				final KioskDetailDto book = getBookOrFirst(bookId);
				if (book != null) {
					try {
						goToPagesActivity(book, book.getFirstPageId());
					} catch (RuntimeException e) {
						Log.w(TAG, "Could not goToPagesActivity", e);
					}
				}
			}
		}
	}

	private KioskDetailDto getBookOrFirst(final long bookId) {
		KioskDetailDto book = null;
		// books is non-null here, because the caller only gets this far after the selected paper
		// id resolved, and that needs books.
		for (final KioskDetailDto dto : books) {
			if (dto.getId() == bookId) {
				book = dto;
				break;
			}
		}
		if (book == null) {
			// An empty list yields null, which the caller checks.
			if(books.size() > 0){
				Log.w(TAG, "Could not get book because book with id " + bookId + " was not found, returning first book");
				book = books.iterator().next();
			} else {
				Log.w(TAG, "Could not get book because book with id " + bookId + " because KioskDetailsActivity contains no books, returning null");
			}
		}
		return book;
	}

	@Override
	public void handlePaperFullDownloaded(final long paperId) {
		updateKioskDetailDtosDownloadState(paperId, DownloadState.DOWNLOADED_FULL);
		if (selectedBookNeedsUpdate(paperId)) {
			kioskDetailPreview.showDownloadStateIcon(DownloadState.DOWNLOADED_FULL);
		}
	}

	/**
	 * Updates every book sharing the paper id and reports whether any matched. Without books
	 * loaded nothing matches.
	 */
	private boolean updateKioskDetailDtosDownloadState(final long paperId, final int downloadState) {
		boolean updatedItem = false;
		if (books != null) {
			for (final KioskDetailDto kioskDetailDto : getKioskDetailDtos()) {
				if (kioskDetailDto.getPaperId() == paperId) {
					kioskDetailDto.setDownloadState(downloadState);
					updatedItem = true;
				}
			}
		}
		return updatedItem;
	}

	@Override
	public void handleLargeUpdateCanceled(final long paperId) {
		// UNKNOWN_LONG as the book id selects the first book of that paper.
		final KioskDetailDto kioskDetailDto = getKioskDetailDto(paperId, Constants.UNKNOWN_LONG);
		if (kioskDetailDto != null) {
			kioskDetailDto.setLargeUpdateAvailable(true);
		}
		// The selected book is refreshed when it belongs to that paper, whichever of its books it is.
		if (selectedBookNeedsUpdate(paperId)) {
			kioskDetailPreview.showUpdateAvailableIcon();
		}
	}

	private KioskDetailDto getSelectedBook() {
		return (KioskDetailDto) getSelectedViewElement();
	}

	private ArrayList<KioskDetailDto> getSavedBooks(final Bundle savedInstanceState) {
		// Null when nothing was saved, which leaves books null and forces a reload on resume.
		return savedInstanceState.getParcelableArrayList(BOOKS);
	}

	private boolean selectedBookNeedsUpdate(final long paperId) {
		final KioskDetailDto selectedBook = getSelectedBook();
		return selectedBook != null && selectedBook.getPaperId() == paperId;
	}

	public void showProgressbarIfDownloading(Integer width){
		// Passes a null paper id when no book is selected.
		showProgressIfDownloading(getPaperIdAtPosition(selectedPosition), width);
	}

	private long getPaperIdForCurrentZone() {
		// After a zone switch the issue with the saved publication date is looked up in the new
		// zone; otherwise the intent's PAPER_ID is used.
		return !currentZoneCode.equals(PaperApp.zoneCode) ? getPaperIdForNewEdition() : getIntent().getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG);
	}

	private long getPaperIdForNewEdition() {
		return getPaperIdByPubDate(pubDateInMS);
	}


	private boolean loadData(Long paperId) {
		// Null or UNKNOWN_LONG skip loading and leave books as they were.
		return paperId != null && !paperId.equals(Constants.UNKNOWN_LONG) && initializeBooks(paperId);
	}

	private boolean initializeBooks(final long paperId) {
		boolean result;
		// The cast throws if the service returns another List type; an ArrayList is also what
		// onSaveInstanceState parcels.
		books = (ArrayList<KioskDetailDto>) PaperApp.paperService.getKioskDetailDtos(paperId);

		if (CollectionUtil.isNotEmpty(books)) {
			PaperApp.currentPaperId = paperId;
			final KioskDetailDto firstBook = books.get(0);
			pubDateInMS = firstBook.getPubDateInMs();
			kioskDetailPreview.setBook(this, firstBook);
			result = true;
		} else {
			// No books: restart on the newest paper as the most recent one and close this screen.
			start(this, PaperApp.paperService.getNewestPaperId(), true, false);
			finish();
			result = false;
		}
		return result;
	}

	private void setPubDate() {
		final TextView pubDate = (TextView) findViewById(R.id.kiosk_details_date);
		pubDate.setTextColor(getResources().getColor(R.color.pub_date_color));
		// The date is shown upper-cased in the EEEE dd/MM/yyyy pattern, weekday name first.
		pubDate.setText(DateUtil.unixDateToDate(pubDateInMS, "EEEE dd/MM/yyyy").toUpperCase());
	}

	private void showThumbs() {
		final int bookCount = books.size();
		// A single book hides the separator and thumbnails; on tablets the date then gets 40 px
		// top padding.
		if (bookCount > 1) { // only show for more than one book
			if (inLandscape()) {
				// The adapter gets its own list holding the same book objects.
				final List<KioskDetailDto> thumbBooks = new ArrayList<>(books);
				final KioskDetailThumbAdapter thumbAdapter = new KioskDetailThumbAdapter(this, thumbBooks);
				thumbGrid.setAdapter(thumbAdapter);
				thumbGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						updateSelectedPreview(position);
					}
				});
			} else {
				// min(250, height / 4): an 800 px tall screen gives 200, a 1920 px one is capped
				// at 250.
				final int maxThumbHeight = Math.min(MAX_HEIGHT, ScreenUtil.getCurrentHeight(ScreenUtil.getDisplay(this)) / 4);
				final LinearLayout thumbContainer = (LinearLayout) findViewById(R.id.kiosk_details_thumbs_container);
				if (thumbContainer != null) {
					thumbContainer.removeAllViews();
					for (int i = 0; i < bookCount; i++) {
						final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						// Outer edges get 20 px and inner gaps 10 px per side; with two books the
						// margins are (20, 10) and (10, 20).
						params.setMargins(getMargin(i == 0), 0, getMargin(i == bookCount - 1), 0);
						final ImageView thumb = getThumb(books.get(i), i, maxThumbHeight);
						thumbContainer.addView(thumb, params);
					}
				}
			}
		} else {
			findViewById(R.id.kiosk_details_separator).setVisibility(View.GONE);
			final TextView pubDate = (TextView) findViewById(R.id.kiosk_details_date);
			if (PaperApp.isTablet(this)) {
				pubDate.setPadding(0, 40, 0, 0);
			}
			if(thumbGrid != null) {
				((View) thumbGrid.getParent()).setVisibility(View.GONE);
			}
		}
	}

	private int getMargin(final boolean firstAndLeftOrLastAndRight) {
		return (firstAndLeftOrLastAndRight) ? 20 : 10;
	}

	private ImageView getThumb(final KioskDetailDto book, final int position, final int maxThumbHeight) {
		final ImageView thumbImage = new ImageView(this);
		thumbImage.setPadding(5, 5, 5, 5);
		thumbImage.setMaxHeight(maxThumbHeight);
		thumbImage.setAdjustViewBounds(true);
		thumbImage.setBackgroundResource(R.color.pub_thumb_background_color);
		// Decoded at MAX_HEIGHT rather than maxThumbHeight; setMaxHeight with adjustViewBounds
		// scales it down for display.
		thumbImage.setImageBitmap(BitmapUtil.decodeSampledBitmap(book.getPreviewPath(), MAX_HEIGHT));
		thumbImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each thumb captures its own position, so a click selects that book.
				updateSelectedPreview(position);
			}
		});
		return thumbImage;
	}

	private void updateSelectedPreview(final int position) {
		// The progress shown then matches the new book: payment validation progress if it is
		// validating, otherwise download progress for its paper.
		kioskDetailPreview.setBook(this, books.get(position));
		selectedPosition = position;
		if (books.get(position).isValidating()) {
			showPaymentValidationProgress();
		} else {
			showProgressIfDownloading(getPaperIdAtPosition(position), null);
		}
	}

	private void registerProgressListener() {
		DownloadProgressUtil.registerProgressListener(downloadProgressListener);
	}

	/**
	 * Held in a field so the same instance is registered in handleOnResume and unregistered in
	 * handleOnPause.
	 */
	private DownloadProgressListener downloadProgressListener = new DownloadProgressListener() {
		@Override
		public void updateProgressbar(final long paperId, final int percentage, String downloadType) {
			// Width 0 means the preview is not laid out yet, so updates are dropped until it is.
			if (kioskDetailPreview.getWidth() != 0) {
				showProgressIfCorrectPaperIsDownloading(getSelectedPaperId(), paperId);
			}
		}
	};


	private Long getSelectedPaperId() {
		return getPaperIdAtPosition(selectedPosition);
	}

	private Long getPaperIdAtPosition(final int position) {
		// Null for missing books or any out-of-range position, negative ones included.
		return (books != null && position < books.size() && position >= 0) ? books.get(position).getPaperId() : null;
	}

	protected boolean hideProgressIfPaperIsSelected(final long paperId) {
		final boolean result;
		if (hasSelected(paperId)) {
			hideProgress();
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private String getPubDate() {
		return DateUtil.unixDateToDate(pubDateInMS);
	}

	private void validationDone(final long paperId) {
		// Iterates books without a null check, so callers must have loaded them; every book of the
		// paper loses its validating flag.
		for (final KioskDetailDto kioskDetailDto : books) {
			if (kioskDetailDto.getPaperId() == paperId) {
				kioskDetailDto.setValidating(false);
			}

		}
		hideProgress();
	}


	@SuppressWarnings("CovariantEquals")
	private KioskDetailDto getKioskDetailDto(final long paperId, final Long bookId) {
		if (books != null) {
			for (final KioskDetailDto kioskDetailDto : books) {
				if (kioskDetailDto.getPaperId() == paperId) {
					// bookId is boxed, so equals compares values; callers here pass primitive
					// longs, so it is never null.
					if (bookId.equals(Constants.UNKNOWN_LONG) || kioskDetailDto.getFirstPageId() == bookId) {
						return kioskDetailDto;
					}
				}
			}
		}
		return null;
	}

	private boolean isToastVisible() {
		// The timer thread sleeps for DialogUtil.TOAST_LONG_DELAY, and isAlive serves as the
		// toast-visible test.
		return confirmationTimer != null && confirmationTimer.isAlive();
	}

	private void startTimeOut() {
		confirmationTimer = new Thread(new Runnable() {
			@Override
			public void run() {
				ThreadUtil.sleepSilently(DialogUtil.TOAST_LONG_DELAY);
			}
		});
		confirmationTimer.start();
	}

	@Override
	public void downloadLargeUpdate() {
		Facade.startDownloadIgnoredLargeUpdate(this, getSelectedViewElement().getPaperId());
	}

	protected void goToPagesActivity(final KioskDetailDto detailDto, final long bookId) {
		// bookId is passed on as the book argument; callers here give the book's first page id.
		if (detailDto != null) {
			PagesActivity.start(this, detailDto.getPaperId(), detailDto.getParentPaperId(),
					detailDto.isPaperAvailableInKiosk(), bookId, DateUtil.unixDateToDate(detailDto.getPubDateInMs()),
					detailDto.getZoneCode(), detailDto.getSectionId());
		}
	}

	protected void goToPagesActivity(final boolean clickOnIcon, final String voucherCode, final String email) {
		if (isUiEnabled()) {
			try {
				final KioskDetailDto selectedBook = (KioskDetailDto) getSelectedViewElement();
				if (selectedBook != null) {
					// Opens the pages directly when the paper is downloaded and the preview rather
					// than the icon was tapped, when it is fully downloaded, when a
					// high-resolution download is pending or running, or when it is not available
					// in the kiosk; every other case goes through payment validation.
					if ((DownloadState.isDownloaded(selectedBook.getDownloadState()) && !clickOnIcon) || DownloadState.isDownloadedFull(selectedBook.getDownloadState()) || DownloadState.isPendingOrDownloadingHighres(DownloadQueueUtil.getDownloadState(selectedBook.getPaperId())) || !selectedBook.isPaperAvailableInKiosk()) {
						startWithPubDate = false; // if the deeplink started this activity we can now reset this to false
						goToPagesActivity(selectedBook, selectedBook.getFirstPageId());
					} else {
						if (getFacade() != null) {
							showPaymentValidationProgress();
							// A pending deeplink passes its voucher code and email once and clears
							// the flag, so later taps use plain validation.
							if (startWithPubDate) {
								startWithPubDate = false;
								getFacade().startValidatePaymentTask(selectedBook, clickOnIcon, voucherCode, email, true);
							} else {
								getFacade().startValidatePaymentTask(selectedBook, clickOnIcon);
							}
							// validationDone and handleRefreshSsoTokenDone clear this flag again.
							selectedBook.setValidating(true);
						} else {
							Log.e(KioskDetailsActivity.class.getSimpleName(), "Could not start payment validation because facade is NULL");
						}
					}
				}
			} catch (ClassCastException e) {
				// selected element is not a kiosk detail, nothing to open
			}
		}
	}

	@Override
	public void startWithPubDate() {
		// Acts only while a deeplink start is pending; goToPagesActivity() then uses the stored
		// voucher code and email.
		if (startWithPubDate) {
			goToPagesActivity();
		}
	}

	public void setStartWithPubDate(boolean startWithPubDate) {
		this.startWithPubDate = startWithPubDate;
	}


}

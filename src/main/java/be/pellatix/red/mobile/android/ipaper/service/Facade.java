/*
 * Runs downloads of the home listing and of papers, paper deletions, edition changes and a user
 * migration for the app, on the IntentService worker thread, one queued Intent at a time. Static
 * helpers build explicit Intents that carry an integer action code plus extras. onHandleIntent
 * switches on that code to reach the private workers, and checked failures climb back to one catch
 * ladder that turns them into log entries or dialogs. The workers share the services set in
 * onCreate and static PaperApp state such as the current activity and the available paper ids.
 * Bound clients get the service itself through LocalBinder and can start payment validation, which
 * runs on an AsyncTask instead of the worker thread.
 */
package be.pellatix.red.mobile.android.ipaper.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.DeleteType;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.constants.RequestCodes;
import be.pellatix.red.mobile.android.ipaper.dto.DownloadedPaper;
import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;
import be.pellatix.red.mobile.android.ipaper.dto.RedirectDto;
import be.pellatix.red.mobile.android.ipaper.exceptions.AppVersionDeprecatedException;
import be.pellatix.red.mobile.android.ipaper.exceptions.DmzConnectionException;
import be.pellatix.red.mobile.android.ipaper.exceptions.ExternalStorageNotAvailableException;
import be.pellatix.red.mobile.android.ipaper.exceptions.ZoneInvalidException;
import be.pellatix.red.mobile.android.ipaper.receiver.EditionChangedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.HomeRefreshedReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.NewestPaperHandler;
import be.pellatix.red.mobile.android.ipaper.ui.SplashScreenActivity;
import be.pellatix.red.mobile.android.ipaper.ui.ZoneActivity;
import be.pellatix.red.mobile.android.ipaper.util.ArrayUtil;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadQueueUtil;
import be.pellatix.red.mobile.android.ipaper.util.MigrationUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import com.crashlytics.android.Crashlytics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import mobi.zennotix.android.common.utils.Log;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Facade that controls all downloads.
 * 
 */
public class Facade extends IntentService {

	/**
	 * Handed out by onBind so that a client in the same process can call public methods such as
	 * startValidatePaymentTask directly on the running service.
	 */
	public class LocalBinder extends Binder {
		public Facade getService() {
			return Facade.this;
		}
	}

	/**
	 * Codes stored under the ACTION extra and used as case labels in onHandleIntent, so each value
	 * must be distinct; they are grouped by purpose, not in numeric order.
	 */
	private interface Actions {
		// zone related
		int HANDLE_EDITION_CHANGE = 8;

		// home related
		int DOWNLOAD_HOME = 0;
		int HANDLE_UNAVAILABLE_PAPERS = 9;

		// download related
		int DOWNLOAD_PAPER = 1;
		int DOWNLOAD_HIGHRES_PAGES = 2;
		int DOWNLOAD_LARGE_UPDATE = 3;
		int DOWNLOAD_IGNORED_LARGE_UPDATE = 4;
		int DELETE_PAPERS = 5;

		// misc
		int MIGRATE_CAPS_USER = 11;
		int DELETE_OLD_PAPERS = 10;
	}

	/**
	 * Serves as the log tag and, through super(TAG) in the constructor, as the name of the worker
	 * thread.
	 */
	private static final String TAG = "Facade";

	/**
	 * Every extra key below is this prefix followed by its own suffix, which keeps these keys
	 * apart from extras that other components may put on the same Intent.
	 */
	private static final String BASE_INTENT = "be.pellatix.red.mobile.android.Facade.";

	private static final String ACTION = BASE_INTENT + "ACTION";
	private static final String ZONE_CODE = BASE_INTENT + "ZONE_CODE";
	private static final String ZONE_NAME = BASE_INTENT + "ZONE_NAME";
	private static final String START_UP = BASE_INTENT + "START_UP";
	private static final String PAPER_ID = BASE_INTENT + "PAPER_ID";
	private static final String DMZ_PAPER_ID = BASE_INTENT + "DMZ_PAPER_ID";
	private static final String PAPER_URL = BASE_INTENT + "PAPER_URL";
	private static final String INCLUDE_HIGHRES = BASE_INTENT + "INCLUDE_HIGHRES";
	private static final String FIRST_PAGE_ID = BASE_INTENT + "FIRST_PAGE_ID";
	private static final String BOOK_ID = BASE_INTENT + "BOOK_ID";
	private static final String IS_ADDITION = BASE_INTENT + "IS_ADDITION";
	private static final String SECTION_ID = BASE_INTENT + "SECTION_ID";
	private static final String PUB_NAME = BASE_INTENT + "PUB_NAME";
	private static final String PRODUCT_ID = BASE_INTENT + "PRODUCT_ID";
	private static final String PUB_DATE = BASE_INTENT + "PUB_DATE";
	private static final String AVAILABLE_PAPER_IDS = BASE_INTENT + "AVAILABLE_PAPER_IDS";

	/**
	 * These five services are null until onCreate assigns them; the system calls onCreate before
	 * onHandleIntent and before any bind, so the workers can rely on them.
	 */
	private AssetStorageService assetStorageService;
	private PaperService paperService;
	private PaperXmlService paperXmlService;
	private HomeXmlService homeXmlService;
	private PaymentService paymentService;

	// Utility methods

	public static void startMigrateCapsUserIntent(final Context context) {
		// The migration action needs no extras; the worker hands the service itself as context to
		// the migration.
		context.startService(createIntent(context, Actions.MIGRATE_CAPS_USER));
	}

	/**
	 * Download Home.xml
	 * 
	 * @param context
	 *            to be used for creating the Intent
	 * @param startUp
	 *            tells if this call happens at App startup
	 */
	public static void startDownloadHomeXmlIntent(final Context context, final boolean startUp) {
		final Intent downloadHomeXmlIntent = createIntent(context, Actions.DOWNLOAD_HOME);
		// START_UP later reaches storeHomeXml, where it decides, together with
		// PaperApp.appWasAlreadyLaunched, whether the splash screen may resume the application.
		downloadHomeXmlIntent.putExtra(START_UP, startUp);
		context.startService(downloadHomeXmlIntent);
	}

	public static void deleteOldPapers(final Context context) {
		// This only queues the work; the deletion runs later on the worker thread, against
		// whatever PaperApp.activity holds at that moment.
		context.startService(createIntent(context, Actions.DELETE_OLD_PAPERS));
	}

	public static Intent createDownloadLargeUpdateIntent(final long newPaperId, final long oldPaperId, final long dmzPaperId, final String zoneCode, final String zoneName, final int sectionId,
			final String pubName, final String priceCode, final boolean includeHighres, final long pubDate, final Context context) {
		// The Intent is returned rather than started, so the caller decides when to send it. It
		// has no PAPER_URL; downloadLargeUpdate fetches that through a payment redirect first. The
		// old paper id goes under BOOK_ID, which downloadPaper later reads as the book whose first
		// page it looks up, and isAddition and firstPageId are fixed to false and 0.
		final Intent largeUpdateIntent = createDownloadPaperIntent(context, zoneCode, zoneName, sectionId, newPaperId, dmzPaperId, includeHighres, false, Actions.DOWNLOAD_LARGE_UPDATE, 0l);
		largeUpdateIntent.putExtra(PRODUCT_ID, priceCode);
		largeUpdateIntent.putExtra(PUB_NAME, pubName);
		largeUpdateIntent.putExtra(PUB_DATE, pubDate);
		largeUpdateIntent.putExtra(BOOK_ID, oldPaperId);
		return largeUpdateIntent;
	}

	/**
	 * Download the large update in the background
	 * 
	 * @param paperId
	 *            the id of the paper whose ignored large update should be downloaded
	 */
	public static void startDownloadIgnoredLargeUpdate(final Context context, final long paperId) {
		// If PAPER_ID is missing, the worker skips this action without an error.
		Intent intent = createIntent(context, Actions.DOWNLOAD_IGNORED_LARGE_UPDATE);
		intent.putExtra(PAPER_ID, paperId);
		context.startService(intent);
	}

	/**
	 * Creates an intent to download the xml file of a specific paper
	 * 
	 * @param context
	 *            the context
	 * @param zoneCode
	 *            the code of the zone
	 * @param zoneName
	 *            the name of the zone
	 * @param sectionId
	 *            the section id
	 * @param paperId
	 *            the paper id
	 * @param dmzPaperId
	 *            the dmz id of the paper
	 * @param includeHighres
	 *            if the highres pages should also be downloaded
	 * @param isAddition
	 *            if it's an addition pack
	 * @param onlyHighRes
	 *            if only the highResolution pages needs to be downloaded and not the complete paper
	 * @param paperUrl
	 *            the url where the xml files are
	 * @param bookId
	 *            the id of the book the paper is in
	 * @param firstPageId
	 *            the id of the first page of the paper
	 * @return the intent to download the xml file
	 */
	public static Intent createDownloadPaperXmlIntent(final Context context, final String zoneCode, final String zoneName, final int sectionId, final long paperId, final long dmzPaperId,
			final boolean includeHighres, final boolean isAddition, final boolean onlyHighRes, final String paperUrl, final long bookId, final long firstPageId) {
		// With onlyHighRes the action becomes DOWNLOAD_HIGHRES_PAGES, whose handler reads only
		// PAPER_ID, FIRST_PAGE_ID and BOOK_ID, so PAPER_URL and the zone extras go unused on that
		// path.
		final Intent intent = createDownloadPaperIntent(context, zoneCode, zoneName, sectionId, paperId, dmzPaperId, includeHighres, isAddition, onlyHighRes ? Actions.DOWNLOAD_HIGHRES_PAGES
				: Actions.DOWNLOAD_PAPER, firstPageId);
		intent.putExtra(PAPER_URL, paperUrl);
		intent.putExtra(BOOK_ID, bookId);
		return intent;
	}

	/**
	 * Shared builder for the full paper download, the high-resolution download and the large
	 * update; callers add PAPER_URL or BOOK_ID afterwards as their action needs.
	 */
	private static Intent createDownloadPaperIntent(final Context context, final String zoneCode, final String zoneName, final int sectionId, final long paperId, final long dmzPaperId,
			final boolean includeHighres, final boolean isAddition, final int action, final long firstPageId) {
		final Intent intent = createIntent(context, action);
		intent.putExtra(ZONE_CODE, zoneCode);
		intent.putExtra(SECTION_ID, sectionId);
		intent.putExtra(ZONE_NAME, zoneName);
		intent.putExtra(PAPER_ID, paperId);
		intent.putExtra(DMZ_PAPER_ID, dmzPaperId);
		intent.putExtra(IS_ADDITION, isAddition);
		intent.putExtra(INCLUDE_HIGHRES, includeHighres);
		intent.putExtra(FIRST_PAGE_ID, firstPageId);
		return intent;
	}

	public static void startDeletePaperIntent(final Context context, final long[] availablePapers) {
		final Intent intent = createIntent(context, Actions.DELETE_PAPERS);
		// The worker pairs this array with PaperApp.zoneCode as it stands when the Intent is
		// handled, not when it was queued.
		intent.putExtra(AVAILABLE_PAPER_IDS, availablePapers);
		context.startService(intent);
	}

	/**
	 * Handle an edition change. The user can select another edition and we have to load the new home.xml and change the current activities.
	 * 
	 * @param context
	 * @param zoneCode
	 * @param zoneName
	 * @param startUp
	 *            (if the user opens the app and click on a new edition: startUp == true)
	 */
	public static void startHandleEditionChange(final Context context, final String zoneCode, final String zoneName, final boolean startUp) {
		final Intent intent = createIntent(context, Actions.HANDLE_EDITION_CHANGE);
		intent.putExtra(ZONE_CODE, zoneCode);
		intent.putExtra(ZONE_NAME, zoneName);
		// START_UP is always put here, so handleEditionChange records a tracking event for every
		// change started through this helper.
		intent.putExtra(START_UP, startUp);
		context.startService(intent);
	}

	public static void startHandleUnavailablePapers(final Context context, final long[] availablePapers) {
		final Intent intent = createIntent(context, Actions.HANDLE_UNAVAILABLE_PAPERS);
		intent.putExtra(AVAILABLE_PAPER_IDS, availablePapers);
		context.startService(intent);
	}

	/**
	 * Default Constructor
	 */
	public Facade() {
		// IntentService requires a name for its worker thread.
		super(TAG);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Failures from any action end in the catch ladder below, so one bad Intent never stops
		// the queue. SocketTimeoutException and UnknownHostException are IOException subclasses
		// and must be caught before the IOException clause, or they would be shown as generic
		// errors instead of connection problems.
		try {
			// If an invalid intent is passed, we just stop
			if (!intent.hasExtra(ACTION)) {
				// Without ACTION the switch could only fall to default, so such Intents are
				// dropped early.
				return;
			}

			// Do the necessary computing
			switch (intent.getIntExtra(ACTION, -1)) {
			case Actions.DOWNLOAD_HOME:

				boolean startUp = intent.getBooleanExtra(START_UP, false);

				// First load = Splashscreen!
				if (Preferences.IS_FIRST_STARTUP.getValueAsBoolean(this)) {
					// Use the current activity if it is set
					if (PaperApp.activity != null) {
						downloadHomeXml(false, startUp);
					}
					else {
						downloadHomeXml(this.getBaseContext().getApplicationContext(), false, startUp);
					}
				}
				// Else download in background!
				else {
					downloadHomeXmlSilently(false, startUp);
				}
				break;

			case Actions.DOWNLOAD_PAPER:
				// getId runs before downloadPaper's own try block, so a missing PAPER_ID throws
				// IllegalArgumentException without cancelling or deleting anything; the generic
				// clause below then shows the unknown error dialog.
				downloadPaper(getId(intent, PAPER_ID), intent);
				break;

			case Actions.DOWNLOAD_LARGE_UPDATE:
				downloadLargeUpdate(intent);
				break;

			case Actions.DELETE_PAPERS:
				// Papers whose ids are not in the array are handled by the delete type named here.
				paperService.deletePapers(intent.getLongArrayExtra(AVAILABLE_PAPER_IDS), DeleteType.DELETE_FROM_KIOSK_IF_NOT_AVAILABLE, PaperApp.zoneCode);
				break;

			case Actions.DELETE_OLD_PAPERS:
				paperService.deleteOldPapers(PaperApp.activity);
				break;

			case Actions.HANDLE_EDITION_CHANGE:
				handleEditionChange(intent);
				break;

			case Actions.MIGRATE_CAPS_USER:
				MigrationUtil.migrateCapsUser(this);
				break;

			case Actions.HANDLE_UNAVAILABLE_PAPERS:
				paperService.handleUnavailablePapers(intent.getLongArrayExtra(AVAILABLE_PAPER_IDS));
				break;

			case Actions.DOWNLOAD_IGNORED_LARGE_UPDATE:
				long paperId = intent.getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG);
				if (paperId != Constants.UNKNOWN_LONG) {
					// The ignore flag is cleared first so that the following home refresh sees
					// this paper's update as pending again.
					paperService.clearIgnoreLargeUpdate(paperId);
					// refresh home
					downloadHomeXml(false, false);
				}
				break;

			case Actions.DOWNLOAD_HIGHRES_PAGES:
				// Paper and first page ids are checked by getId, but BOOK_ID is read unchecked and
				// may be Constants.UNKNOWN_LONG when the extra is absent.
				downloadHighresPages(//
						getId(intent, PAPER_ID), //
						getId(intent, FIRST_PAGE_ID),//
						intent.getLongExtra(BOOK_ID, Constants.UNKNOWN_LONG));
				break;

			default:
				break;
			}
		}
		catch (AppVersionDeprecatedException e) {
			// The static flag makes the new-version dialog appear once while it stays set, even
			// when several queued Intents fail the same way.
			if (!PaperApp.versionDeprecated) {
				Log.e(TAG, "Current app version " + (PaperApp.version != null ? PaperApp.version : "unknown") + " is deprecated", e);
				PaperApp.versionDeprecated = true;
				DialogUtil.showDialog(PaperApp.activity, Dialogs.NEW_VERSION_REQUIRED);
			}
		}
		catch (final DmzConnectionException e) {
			// Server connection failures get the same treatment as a missing network: a connection
			// dialog and no crash report.
			handleConnectionException(e);
		}
		catch (final SocketTimeoutException | UnknownHostException e) {
			handleConnectionException(e);
		}
		catch (final ExternalStorageNotAvailableException e) {
			// do nothing
		}
		catch (final IOException e) {
			// IOException reaching here may be a full disk; handleIOException tells that apart
			// from other I/O errors.
			handleIOException(e);
		}
		catch (final Exception e) {
			// Catches everything not matched above, for example XmlPullParserException from
			// parsing or IllegalArgumentException from getId.
			handleException(e);
		}
	}

	private void handleEditionChange(final Intent intent) throws IOException, XmlPullParserException, AppVersionDeprecatedException {
		final String zoneCode = intent.getStringExtra(ZONE_CODE);
		final String zoneName = intent.getStringExtra(ZONE_NAME);

		// The new zone is stored before the home download runs. On failure the rollback writes
		// previousEdition back, so the preference never keeps a zone whose home could not be
		// loaded.
		String previousEdition = Preferences.EDITION.getValueAsString(this);
		Preferences.EDITION.setValue(this, zoneCode);
		try {
			if (intent.hasExtra(START_UP)) {
				// Tracking (only change this if you are absolutely sure about the effect!)
				if (intent.getBooleanExtra(START_UP, false)) {
					TrackingUtil.trackEdition("Zet regio bij opstart", zoneCode, zoneName);
				}
				else {
					TrackingUtil.trackEdition("Verzet editie", zoneCode, zoneName);
				}
			}

			// Order matters: the new home must be stored before the previous edition's
			// undownloaded papers are removed and success is broadcast; if the download throws,
			// neither of the later two steps runs.
			downloadHomeXml(true, false);
			paperService.deleteAllNotDownloadPapers(previousEdition);

			LocalBroadcastManager.getInstance(PaperApp.activity).sendBroadcast(EditionChangedReceiver.createIntent(true));
		}
		catch (final IOException | AppVersionDeprecatedException | XmlPullParserException e) {
			// rollback
			handleEditionChangeFailed(zoneCode, previousEdition);

			// Rethrown after rollback so that onHandleIntent still shows the matching error
			// dialog.
			throw e;
		}
	}

	private void handleEditionChangeFailed(final String zoneCode, String previousEdition) {
		// Undoes a change in the reverse direction: with previous edition A and requested B, B's
		// undownloaded papers are deleted, a failure broadcast goes out, and EDITION is set back
		// to A.
		paperService.deleteAllNotDownloadPapers(zoneCode);
		// broadcast: edition change failed
		LocalBroadcastManager.getInstance(PaperApp.activity).sendBroadcast(EditionChangedReceiver.createIntent(false));

		Preferences.EDITION.setValue(this, previousEdition);
	}

	/**
	 * Used for failures that are not about connectivity: they are logged, reported to the crash
	 * service and shown as an unknown error.
	 */
	private void handleException(final Exception e) {
		Log.e(TAG, "Unexpected error", e);
		Crashlytics.logException(e);
		showExceptionDialog(Dialogs.UNKNOWN_ERROR);
	}

	/**
	 * For example, a message such as "write failed: ENOSPC (No space left on device)" matches the
	 * storage test and shows the storage-full dialog without a crash report; other I/O messages go
	 * to the generic handler and are reported.
	 */
	private void handleIOException(final Exception e) {
		Log.e(TAG, "IOException", e);

		if (isFullStorageException(e)) {
			showExceptionDialog(Dialogs.EXTERNAL_STORAGE_IS_FULL);
		}
		else {
			this.handleException(e);
		}
	}

	/**
	 * Determine if this exception was a full storage exception
	 * 
	 * @param e
	 * @return
	 */
	private boolean isFullStorageException(Exception e) {
		// An exception without a message is never treated as a full disk. Locale.ENGLISH keeps
		// lowercasing independent of the device locale, so the ASCII markers still match on
		// locales with special casing rules.
		if (e != null && e.getMessage() != null) {
			String errorMessage = e.getMessage().toLowerCase(Locale.ENGLISH);

			// Out of space exception can be either "ENOSPC", "ENOSPC(No space left on device)" or "no space left on device"
			return (errorMessage.contains("enospc") || errorMessage.contains("no space left on device"));

		}

		return false;
	}

	/**
	 * Connection problems are only logged, never reported to the crash service, and notifyError is
	 * true so the user always gets a connection dialog.
	 */
	private void handleConnectionException(final Exception e) {
		Log.e(TAG, "No internet connection", e);

		handleException(true);
	}

	/**
	 * Three cases: on first startup the first-startup dialog wins whatever notifyError says;
	 * otherwise notifyError shows the plain connection dialog; a silent failure shows nothing and,
	 * if the splash screen is current, moves it on to the kiosk.
	 */
	private void handleException(final boolean notifyError) {
		if (Preferences.IS_FIRST_STARTUP.getValueAsBoolean(this)) {
			showExceptionDialog(Dialogs.NO_CONNECTION_AT_FIRST_STARTUP);
		}
		else if (notifyError) {
			showExceptionDialog(Dialogs.NO_CONNECTION);
		}
		else {
			if (PaperApp.activity instanceof SplashScreenActivity) {
				final SplashScreenActivity splashScreenActivity = (SplashScreenActivity) PaperApp.activity;
				splashScreenActivity.startKioskDetail();
			}
		}
	}

	private void showExceptionDialog(final int dialogId) {
		// Dialogs are skipped while the screen is off. When the splash screen is current,
		// PaperApp.startupException is set first so it knows startup hit an error, and nothing is
		// shown without a current activity.
		final PowerManager powerService = (PowerManager) getSystemService(POWER_SERVICE);
		if (powerService.isScreenOn()) {
			if (PaperApp.activity instanceof SplashScreenActivity) {
				PaperApp.startupException = true;
			}

			if (PaperApp.activity != null) {
				DialogUtil.showDialog(PaperApp.activity, dialogId);
			}
		}
	}

	/**
	 * Download a large paper update
	 * 
	 * @param intent
	 * @throws Exception
	 */
	private void downloadLargeUpdate(final Intent intent) throws Exception {
		// The paper id is read outside the try, so a missing id fails before any cancel. Inside, a
		// PaperDto is built from the extras and the payment service is asked for a redirect. A
		// null redirect or URL cancels the queued download and ends quietly, and any exception
		// cancels it and is rethrown. Only with a URL in PAPER_URL does the normal downloadPaper
		// path run.
		final long paperId = getId(intent, PAPER_ID);

		try {
			final long dmzPapaerId = getId(intent, DMZ_PAPER_ID);
			final String zoneCode = intent.getStringExtra(ZONE_CODE);
			final String zoneName = intent.getStringExtra(ZONE_NAME);
			final int sectionId = intent.getIntExtra(SECTION_ID, 0);
			final String pubName = intent.getStringExtra(PUB_NAME);
			final String productId = intent.getStringExtra(PRODUCT_ID);
			final long publDate = intent.getLongExtra(PUB_DATE, Constants.UNKNOWN_LONG);
			final PaperDto paperDto = new PaperDto(paperId, dmzPapaerId, zoneCode, productId, pubName, 0l, true, 10, zoneName, sectionId, null, publDate);
			final RedirectDto redirect = paymentService.getPaperRedirectDto(this, paperDto, null, null);
			final String url = redirect != null ? redirect.getUrl() : null;

			if (url == null) {
				DownloadQueueUtil.cancelDownload(this, paperId, null);
				return;
			}
			intent.putExtra(PAPER_URL, url);
		}
		catch (Exception e) {
			DownloadQueueUtil.cancelDownload(this, paperId, null);
			throw e;
		}

		downloadPaper(paperId, intent);

	}

	/**
	 * Start the validation of the payment and reconfirm all receipts
	 * 
	 * @param paperId
	 * @param firstPageId
	 * @param clickOnIcon
	 */
	public void startValidatePaymentTask(final long paperId, final long firstPageId, final boolean clickOnIcon) {
		// Only the paper lookup is guarded here: a RuntimeException from it cancels the queued
		// download. The validation itself runs asynchronously, so its failures are handled inside
		// ValidateTask.
		try {

			final PaperDto paper = paperService.getPaperDto(paperId, firstPageId);
			startValidatePaymentTask(paper, clickOnIcon);

		}
		catch (RuntimeException e) {
			DownloadQueueUtil.cancelDownload(this, paperId, e);
		}
	}

	/**
	 * Start the validation of the payment and reconfirm all receipts
	 * 
	 * @param paper
	 * @param clickOnIcon
	 */
	public void startValidatePaymentTask(final PaperDto paper, final boolean clickOnIcon) {

		// This overload validates without a voucher code or email and marks the start as not
		// coming from a deep link.
		new ValidateTask(clickOnIcon, null, null, false).execute(paper);
	}

	/**
	 * Start the validation of the payment and reconfirm all receipts
	 * 
	 * @param paper
	 * @param clickOnIcon
	 * @param voucherCode
	 * @param email
	 * @param isDeeplinkStart
	 */
	public void startValidatePaymentTask(final PaperDto paper, final boolean clickOnIcon, final String voucherCode, final String email, final boolean isDeeplinkStart) {
		new ValidateTask(clickOnIcon, voucherCode, email, isDeeplinkStart).execute(paper);
	}

	/**
	 * ASYNCTASK
	 */
	public class ValidateTask extends AsyncTask<PaperDto, Boolean, Integer> {

		/**
		 * The options are fixed per task instance and passed unchanged to
		 * paymentService.validatePayment.
		 */
		private final boolean clickOnIcon;
		private final String voucherCode;
		private final String email;
		private final boolean isDeeplinkStart;

		public ValidateTask(final boolean clickOnIcon, final String voucherCode, final String email, final boolean isDeeplinkStart) {
			this.clickOnIcon = clickOnIcon;
			this.voucherCode = voucherCode;
			this.email = email;
			this.isDeeplinkStart = isDeeplinkStart;
		}

		/**
		 * Only the first paper is used. A null paper or application context returns at once, and
		 * the result is -1 on every path; no onPostExecute is overridden, so the value is never
		 * read. Network failures cancel the queued download and show a connection dialog, while
		 * any other failure cancels it and goes through the generic error handler.
		 */
		@Override
		protected Integer doInBackground(final PaperDto... papers) {

			final PaperDto selectedDto = papers[0];
			if (selectedDto == null) {
				return -1;
			}

			final Context context = getApplicationContext();
			if (context == null) {
				return -1;
			}

			try {
				Log.e(TAG, "Validating payment for " + selectedDto.getPaperId());

				paymentService.validatePayment(context, selectedDto, clickOnIcon, voucherCode, email, isDeeplinkStart);

			}
			catch (final UnknownHostException | ConnectException e) {
				DownloadQueueUtil.cancelDownload(Facade.this, selectedDto.getPaperId(), e);
				// internet down
				handleConnectionException(e);
			}
			catch (final Exception e) {
				DownloadQueueUtil.cancelDownload(Facade.this, selectedDto.getPaperId(), e);

				handleException(e);
			}

			return -1;
		}
	}

	/**
	 * Handle a download in the background
	 * 
	 * @param paperId
	 * @param intent
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void downloadPaper(final long paperId, final Intent intent) throws IOException, XmlPullParserException {
		// Steps run in order: the storage check, storing the paper XML from PAPER_URL, looking up
		// the book's first page, downloading the assets (high resolution only if INCLUDE_HIGHRES
		// is set), then handing the result to paperService. A missing BOOK_ID throws
		// IllegalArgumentException, which the RuntimeException branch treats like any other
		// failure. Every failure is rethrown so onHandleIntent can show a dialog.
		try {
			// Below Android M (API 23), downloads need external storage to be available; from M
			// on, this check is skipped.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !PaperApp.checkExternalStorageAvailable()) {
				throw new ExternalStorageNotAvailableException();
			}
			final String paperUrl = intent.getStringExtra(PAPER_URL);

			paperXmlService.storePaperXml(paperUrl, paperId, intent.getStringExtra(ZONE_CODE), intent.getStringExtra(ZONE_NAME));

			long bookId = getId(intent, BOOK_ID);
			final DownloadedPaper result = assetStorageService.downloadPaper(paperId, paperService.getFirstPageIdForBook(bookId), intent.getBooleanExtra(INCLUDE_HIGHRES, false), bookId);
			paperService.handleDownload(result);
		}
		catch (final SocketTimeoutException | RuntimeException | XmlPullParserException e) {
			handleDownloadError(paperId, e);
			throw e;
		}
		catch (final DmzConnectionException e) {
			// Only a server failure that asks for it removes files already downloaded; otherwise
			// the queue entry is cancelled and what was saved so far is kept.
			if (e.getRemoveAlreadyDownloadedFiles()) {
				handleDownloadError(paperId, e);
			}
			else {
				DownloadQueueUtil.cancelDownload(this, paperId, e);
			}
			throw e;

		}
		catch (final IOException e) {
			handleDownloadError(paperId, e);
			throw e;
		}
	}

	/**
	 * The queue entry is cancelled before the partial paper is deleted. The delete goes through
	 * PaperApp.paperService, the same instance that onCreate stores in the field.
	 */
	private void handleDownloadError(final long paperId, final Exception exception) {

		DownloadQueueUtil.cancelDownload(this, paperId, exception);
		PaperApp.paperService.deletePaperWithoutAddition(paperId, false, false);
	}

	/**
	 * A missing extra yields Constants.UNKNOWN_LONG, which validateId rejects with
	 * IllegalArgumentException; an id explicitly sent with that value is rejected the same way.
	 */
	private long getId(final Intent intent, final String intentName) {
		final long id = intent.getLongExtra(intentName, Constants.UNKNOWN_LONG);
		validateId(id);
		return id;
	}

	private void validateId(final long id) {
		if (id == Constants.UNKNOWN_LONG) {
			throw new IllegalArgumentException("Id is unknown");
		}
	}

	/**
	 * Only a deprecated app version escapes, so onHandleIntent can show the new-version dialog.
	 * Every other failure is logged and passed to handleException(false), which shows a dialog
	 * only on first startup and otherwise just moves a splash screen on to the kiosk.
	 */
	private void downloadHomeXmlSilently(final boolean changeEdition, final boolean startUp) throws AppVersionDeprecatedException {
		try {
			if (PaperApp.activity != null) {
				downloadHomeXml(changeEdition, startUp);
			}
			else {
				downloadHomeXml(this.getBaseContext().getApplicationContext(), changeEdition, startUp);
			}
		}
		catch (final AppVersionDeprecatedException e) {
			throw e;
		}
		catch (final Exception e) {
			Log.e(TAG, "Home could not be downloaded...", e);

			handleException(false);
		}
	}

	/**
	 * Download home XML (global)
	 * 
	 * @param changeEdition
	 * @param startUp
	 * @throws AppVersionDeprecatedException
	 */
	private void downloadHomeXml(final boolean changeEdition, final boolean startUp) throws IOException, XmlPullParserException, AppVersionDeprecatedException {

		// PaperApp.activity is read once, so the same activity, which may be null, is used for
		// storeHomeXml and for clearing the first-startup flag. The flag is cleared only after
		// both the home and the first pages are fetched. When the zone was invalid, newestPaperId
		// is Constants.ZONE_SELECTION_ID.
		final Activity activity = PaperApp.activity;
		final Long newestPaperId = storeHomeXml(changeEdition, startUp, activity);
		assetStorageService.downloadFirstPageOfBooks(newestPaperId);

		Preferences.IS_FIRST_STARTUP.setValue(activity, false);
	}

	/**
	 * Download home XML (kiosk)
	 * 
	 * @param context
	 * @param changeEdition
	 * @param startUp
	 * @throws AppVersionDeprecatedException
	 */
	private void downloadHomeXml(final Context context, final boolean changeEdition, final boolean startUp) throws IOException, XmlPullParserException, AppVersionDeprecatedException {

		// Same steps as the activity variant, but with a plain Context; a zone error then cannot
		// open the zone picker, because storeHomeXml only starts it from an Activity.
		final Long newestPaperId = storeHomeXml(changeEdition, startUp, context);
		assetStorageService.downloadFirstPageOfBooks(newestPaperId);

		Preferences.IS_FIRST_STARTUP.setValue(context, false);
	}

	/**
	 * resume is true only when the app was already running and this is a startup call. The handler
	 * compares the previous newest paper id with the one found in the new home: for example, 42
	 * and 42 give newPaperAvailable false, so a splash screen resumes the application, while a
	 * previous null always counts as a new paper. prevNewestPaperId is a Long, so the != against
	 * the primitive long unboxes it and compares values, not references.
	 */
	private Long storeHomeXml(final boolean changeEdition, final boolean startUp, final Context activity) throws IOException, XmlPullParserException, AppVersionDeprecatedException {
		try {
			final String homeUrl = getString(R.string.home_xml_url, getString(R.string.pub_id));
			final boolean resume = PaperApp.appWasAlreadyLaunched && startUp;
			final Long prevNewestPaperId = paperService.getNewestPaperId();

			final NewestPaperHandler newestPaperHandler = new NewestPaperHandler() {

				@Override
				public void handleNewestPaper(final long newestPaperId) {
					if (resume) {
						try {
							final boolean newPaperAvailable = prevNewestPaperId == null || prevNewestPaperId != newestPaperId;
							if (activity instanceof SplashScreenActivity) {
								((SplashScreenActivity) activity).setResumeApplication(!newPaperAvailable);
							}
						}
						catch (final ClassCastException e) {
							// ignored
						}
					}
				}
			};

			return homeXmlService.storeHomeXml(homeUrl, changeEdition, newestPaperHandler);
		}
		catch (final ZoneInvalidException e) {
			// The zone picker opens only from an Activity, using the zones carried by the
			// exception, and its result comes back under RequestCodes.ZONE_RESULT.
			// Constants.ZONE_SELECTION_ID is returned in either case in place of a newest paper
			// id.
			if (activity instanceof Activity) {
				((Activity) activity).startActivityForResult(ZoneActivity.createStartupIntent(activity, e.getZones()), RequestCodes.ZONE_RESULT);
			}

			return Constants.ZONE_SELECTION_ID;
		}
		finally {
			// This runs after success, a zone error or any other failure. If the available ids
			// were never loaded, they are filled from the database and no unavailable-paper pass
			// is queued. Otherwise that pass is queued, only while an activity exists, and it runs
			// after the current Intent because the service handles one Intent at a time. The
			// home-refreshed broadcast is always sent.
			final boolean availablePaperDmzIdsWereNull = PaperApp.availablePaperDmzIds == null;
			if (availablePaperDmzIdsWereNull) {
				PaperApp.availablePaperDmzIds = homeXmlService.getAvailablePaperDmzIdsFromDb();
			}

			final long[] availablePapers = ArrayUtil.toLongArray(PaperApp.availablePaperDmzIds);
			if (!availablePaperDmzIdsWereNull && PaperApp.activity != null) {
				startHandleUnavailablePapers(PaperApp.activity, availablePapers);
			}

			final Intent broadcast = HomeRefreshedReceiver.createIntent(availablePapers);

			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		}
	}

	/**
	 * Download the highRes Pages
	 * 
	 * @param paperId
	 * @throws IOException
	 */
	private void downloadHighresPages(final long paperId, final long firstPageId, long bookId) throws IOException {
		// The download is always requested with high resolution. Only the listed failures cancel
		// the queued download before being rethrown; other IOException subtypes reach
		// onHandleIntent without that cancel.
		try {
			// GET PAPER
			assetStorageService.downloadPaper(paperId, firstPageId, true, bookId);
		}
		catch (final SocketTimeoutException | RuntimeException | DmzConnectionException | FileNotFoundException e) {
			DownloadQueueUtil.cancelDownload(this, paperId, e);
			throw e;
		}
	}

	@Override
	public void onCreate() {
		// The asset and paper services come from PaperApp statics; the other three are per-context
		// singletons obtained with the service as their context.
		super.onCreate();
		this.assetStorageService = PaperApp.assetStorageService;
		this.paperService = PaperApp.paperService;
		this.homeXmlService = HomeXmlService.getInstance(this);
		this.paperXmlService = PaperXmlService.getInstance(this);
		this.paymentService = PaymentService.getInstance(this);
	}

	private static Intent createIntent(final Context context, final int action) {
		// An explicit Intent aimed at this service, so every helper above delivers its work here
		// and nowhere else.
		final Intent intent = new Intent(context, Facade.class);
		intent.putExtra(ACTION, action);
		return intent;
	}

	/**
	 * Binder
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		// A new binder is created on every bind, but each one returns the same service instance.
		return new LocalBinder();
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning false tells Android not to call onRebind when clients bind again after all
		// have unbound.
		return false;
	}
}

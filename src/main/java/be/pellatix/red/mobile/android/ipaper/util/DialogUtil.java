package be.pellatix.red.mobile.android.ipaper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.BackendSettings;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadOptionPreference;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.HomePaperDto;
import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;
import be.pellatix.red.mobile.android.ipaper.inapppurchase.BillingHelper;
import be.pellatix.red.mobile.android.ipaper.inapppurchase.DeveloperPayLoad;
import be.pellatix.red.mobile.android.ipaper.receiver.LargeUpdateCanceledReceiver;
import be.pellatix.red.mobile.android.ipaper.ui.AuthenticationActivity;
import be.pellatix.red.mobile.android.ipaper.ui.InAppWebActivity;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.adapters.DownloadOptionsAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;

/**
 * Class that contains dialog functionality and Toast information.
 * 
 */
public class DialogUtil {
	
	private static final String TAG = "DialogUtil";
	/**
	 * In milliseconds, the length Android gives a LENGTH_LONG toast.
	 */
	public static final int TOAST_LONG_DELAY = 3500;
	
	private static RString res = RString.getInstance();
	
	public static final class Choice {
		/**
		 * Position of the "full download" item in the download choice list; position 0 is
		 * "download", or "read" once the paper is downloaded.
		 */
		static final int DOWNLOAD_FULL = 1;
	}
	
	/**
	 * Shows 'download complete' toast containing the publication name and date.
	 * 
	 * @param context The context
	 * @param pubName The name of the publication that finished downloading.
	 * @param pubDate The date of the publication that finished downloading.
	 */
	public static void showDownloadCompleteToast(final Context context, final String pubName, final String pubDate)
	{
		// The format string takes the name first, then the date.
		String message = String.format(getString(context, R.string.state_download_complete), pubName, pubDate);
		
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows the exit confirmation toast.
	 * 
	 * @param context The context
	 * @return the shown toast
	 */
	public static Toast showConfirmExitToast(final Context context)
	{
		// Returned so the caller can hold on to it, for instance to cancel it or check if it is
		// still shown.
		Toast confirmationToast = Toast.makeText(context, getString(context, R.string.confirm_exit), Toast.LENGTH_LONG);
		confirmationToast.show();
		return confirmationToast;
	}

	// Methods to show defined dialogs from the DialogUtil

	/**
	 * Shows the dialog with the given id on the UI thread.
	 * 
	 * @param activity calling activity
	 * @param dialogId id of the dialog to show
	 */
	public static void showDialog(final Activity activity, final int dialogId) {
		showDialog(activity, dialogId, null);
	}

	/**
	 * Posts to the UI thread so it can be called from background work; a finishing activity gets
	 * no dialog because it is going away.
	 */
	public static void showDialog(final Activity activity, final int dialogId, final Bundle bundle) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// do not show if it's finishing
				if (!activity.isFinishing()) {
					activity.showDialog(dialogId, bundle);
				}
			}
		});
	}

	/**
	 * Adds the necesarry cancel and dismiss listener to an AlertDialog so it will be removed from the stack when closed.
	 * 
	 * @param activity current activity
	 * @param alertDialog AlertDialog to be removed from the dialogstack when closed/cancelled
	 * @param dialogId int id of the provided AlertDialog
	 */
	protected static void setDialogShouldBeRemovedWhenClosed(final Activity activity, AlertDialog alertDialog, final int dialogId) {
		// onCancelListener: called when the dialog is canceled, but not necessarily dismissed
		// onDismissListener: called after the dialog is dismissed

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.removeDialog(dialogId);
			}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.removeDialog(dialogId);
			}
		});
	}

	/** Shows a dialog with a cancel button.
	 * @param activity the calling activity
	 * @param titleId the id of the title string
	 * @param messageId the id of the message string
	 * @param action the action to execute when pressing the ok button
	 */
	public static void showCancellableDialog(final Activity activity, final int titleId, final int messageId, final OnClickListener action) {
		showCancellableDialog(activity, titleId, getString(activity, messageId), action);
	}

	/** Shows a dialog with the specified title and message, and a cancel button.
	 * @param activity the calling activity
	 * @param titleId the id of the title string
	 * @param message the message
	 * @param action the action to execute when pressing the ok button
	 */
	public static void showCancellableDialog(final Activity activity, final int titleId, final String message, final OnClickListener action) {
		Builder builder = DialogUtil.getBaseDialog(activity, getString(activity, titleId), message, action);
		// A null listener still closes the dialog on cancel.
		builder.setNegativeButton(getString(activity, R.string.cancel), null);
		builder.show();
	}

	/** Builds a base dialog with a 'ok' button that is removed when closed.
	 * @param activity the calling activity
	 * @param titleId the id of the title string
	 * @param message the message
	 * @param onClickListener the action to execute when pressing the ok button
	 * @param dialogId the id of the dialog
	 * @return a simple base dialog
	 */
	public static AlertDialog getAlertDialog(final Activity activity, final int titleId, final String message, final OnClickListener onClickListener, final int dialogId) {
		AlertDialog alertDialog = DialogUtil.getBaseDialog(activity, getString(activity, titleId), message, onClickListener).setIcon(android.R.drawable.ic_dialog_alert).create();
		setDialogShouldBeRemovedWhenClosed(activity, alertDialog, dialogId);

		return alertDialog;
	}

	/**
	 * Builds a base dialog with a 'ok' button.
	 * 
	 * @param activity
	 *            the calling activity
	 * @param titleId
	 *            the id of the title string
	 * @param messageId
	 *            the id of the message string
	 * @return a simple base dialog
	 */
	public static AlertDialog getAlertDialog(final Activity activity, final int titleId, final int messageId, final OnClickListener action) {
		// -1 is never used, since removal on close is off.
		return getAlertDialog(activity, titleId, messageId, action, false, -1);
	}

	/**
	 * dialogId only matters when shouldBeRemovedOnClose is true.
	 */
	public static AlertDialog getAlertDialog(final Activity activity, final int titleId, final int messageId, final OnClickListener action, final boolean shouldBeRemovedOnClose, final int dialogId) {
		AlertDialog alertDialog = DialogUtil.getBaseDialog(activity, getString(activity, titleId), getString(activity, messageId), action).setIcon(android.R.drawable.ic_dialog_alert).create();

		if (shouldBeRemovedOnClose) {
			// mark the dialog as one that should be removed when cancelled
			setDialogShouldBeRemovedWhenClosed(activity, alertDialog, dialogId);
		}

		return alertDialog;
	}

	/**
	 * Shows the subscription-or-payment dialog, preceded by an authentication if applicable.
	 *
	 * @param bundle arguments to pass to the (possible) authentication screen and/or the payment screen
	 */
	public static void showPaymentOrSubscriptionDialog(final Bundle bundle) {
		String email = bundle.getString("ARG_EMAIL");

		if (TextUtils.isEmpty(email)) {
			// no e-mail known, let the user choose a payment option
			showDialog(PaperApp.activity, Dialogs.PAYMENT, bundle);
		} else {
			// Appended with "&", so the login URL is expected to carry a query string already; the
			// e-mail is encoded so characters such as "+" or "@" survive.
			String url = BackendSettings.ssoLoginUrl(PaperApp.activity) + "&email=" + Uri.encode(email);
			AuthenticationActivity.start(PaperApp.activity, url, false, AuthenticationActivity.REQUEST_CODE, bundle);
		}
	}

    /**
     * Builds payment dialog to let user make a choice about how the payment should be done.
     *
     * @param bundle values to pass to the activity that will handle the chosen payment action
     * @return dialog
     */
    public static Dialog getPaymentDialog(final Activity activity, final Bundle bundle) {
        // no "use subscription" option unless it is enabled in the application resources
        final boolean useSubscriptionEnabled = useSubscriptionEnabled(activity);
        // no "single copy" option if the corresponding product id is unavailable or in-app purchase is disabled in the application properties
        final String productId = bundle.getString("ARG_PRODUCT_ID");
        final boolean inAppPurchaseCompatible = "true".equalsIgnoreCase(activity.getString(R.string.in_app_purchase_enabled));
        final boolean inAppPurchaseAvailable = bundle.getBoolean("ARG_IN_APP_PURCHASE_AVAILABLE");
        // The single copy option needs all three: availability passed in the bundle, the resource
        // flag set to "true" in any case, and a non-empty product id.
        final boolean singleCopyEnabled = inAppPurchaseAvailable && inAppPurchaseCompatible && !TextUtils.isEmpty(productId);
        final String[] dialogValues = getPaymentChoiceValues(activity, useSubscriptionEnabled, singleCopyEnabled);
        final OnClickListener paymentClickedAction = getPaymentChoiceClickListener(activity, bundle, dialogValues);
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, R.layout.dialog_options_item, dialogValues);

        Builder multipleChoiceDialog = DialogUtil.getMultipleChoiceDialog(activity, getString(activity, R.string.payment_options), paymentClickedAction, adapter);

        AlertDialog paymentDialog = multipleChoiceDialog.create();
        DialogUtil.setDialogShouldBeRemovedWhenClosed(activity, paymentDialog, Dialogs.PAYMENT);
        return paymentDialog;
    }
	
	/**
	 * Builds download options dialog to let user make a choice about what to download.
	 * 
	 * @return dialog with paper download options
	 */
	public static Dialog getDownloadOptionsDialog(final Activity activity, final Bundle bundle) {
		// The bundle must hold a paper; its name is read for the title without a null check.
		final PaperDto paper = bundle.getParcelable("ARG_PAPER");
		final String paperUrl = bundle.getString("ARG_PAPER_URL");
		final String postPaymentUrl = bundle.getString("ARG_POST_PAYMENT_URL");
		final String pubDate = bundle.getString("ARG_PUB_DATE");
		final boolean isDownloaded = bundle.getBoolean("ARG_IS_DOWNLOADED");
		
		// The custom dialog that contains the user choice
		DownloadDialogDto downloadDialogDto = new DownloadDialogDto(activity);
		DialogInterface.OnClickListener downloadListener = DialogUtil.downloadOptionSelectedListener(activity, paper, paperUrl, postPaymentUrl, pubDate, downloadDialogDto);
		Builder downloadOptionDialog = DialogUtil.getDownloadOptionsDialog(activity, paper.getPubName(), pubDate, downloadDialogDto.getChoiceView(), isDownloaded, downloadListener);

		// Building the dialog
		AlertDialog currentDialog = downloadOptionDialog.create();
		DialogUtil.setDialogShouldBeRemovedWhenClosed(activity, currentDialog, Dialogs.DOWNLOAD_OPTIONS);
		return currentDialog;
	}
	
	/**
	 * Dialog that will ask the user if he wants to start downloading a large update or if he wants to cancel the update.
	 * 
	 * @param paper the HomePaper to download if the user clicks on 'Ok'/'Accept'
	 * @return dialog that can be shown
	 */
	public static Dialog getLargeUpdateDialog(final Activity activity, final long paperId, final HomePaperDto paper) {
		// Tracked each time the dialog is built; since it is removed on close, that is once per
		// showing.
		TrackingUtil.trackUpdates("ontvangen van een large update message", paper.getPubName());
		DialogInterface.OnClickListener acceptedListener = getLargeUpdateAcceptedListener(activity, paperId, paper);
		DialogInterface.OnClickListener cancelledListener = getLargeUpdateCanceledListener(activity, paperId, paper);
		
		AlertDialog largeUpdateDialog = DialogUtil.getBaseDialog(activity, paper.getUpdateTitle(), paper.getUpdateText(), acceptedListener)
				.setNegativeButton(getString(activity, R.string.cancel), cancelledListener)
				.create();
		DialogUtil.setDialogShouldBeRemovedWhenClosed(activity, largeUpdateDialog, Dialogs.LARGE_UPDATE);
		return largeUpdateDialog;
	}
	
	/**
	 * Builds dialog to let user make a choice about what to download for an update of a paper.
	 * 
	 * @param paper to be updated
	 * @return dialog with download options for a paper update
	 */
	public static Dialog getUpdateOptionsDialog(final Activity activity, final long paperId, final HomePaperDto paper) {
		final DownloadDialogDto downloadDto = new DownloadDialogDto(activity);
		// Starts the update download, including high resolution when the full download is chosen
		DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The chosen position decides whether the update includes the full download. With the
				// checkbox ticked the choice is stored as in the download options dialog.
				new DownloadUpdateTask(paperId, paper).execute(which == DialogUtil.Choice.DOWNLOAD_FULL);
				if (downloadDto.getCheckBox().isChecked()) {
					Preferences.DEFAULT_DOWNLOAD_OPTION.setValue(activity, which == DialogUtil.Choice.DOWNLOAD_FULL ? DownloadOptionPreference.DOWNLOAD_OPTION_FULL : DownloadOptionPreference.DOWNLOAD_OPTION_FAST);
				}
				dialog.dismiss();
			}
		};
		Builder downloadOptionDialog = getDownloadOptionsDialog(activity, paper.getPubName(), paper.getPubDateAsString(), downloadDto.getChoiceView(),false, updateListener);

		// Building the dialog
		AlertDialog dialog = downloadOptionDialog.create();
		DialogUtil.setDialogShouldBeRemovedWhenClosed(activity, dialog, Dialogs.UPDATE_OPTIONS);
		return dialog;
	}

	/**
	 * Builds a dialog to ask the user to redirect him to Google Play in order to update the app.
	 * 
	 * @param activity the calling activity
	 * @param required whether the update is required; cancelling then finishes the activity
	 * @return dialog with a Play Store and a cancel button
	 */
	public static Dialog getNewVersionAvailableDialog(final Activity activity, final int titleId, final int messageId, boolean required) {
		// Built without removal on close, so the activity keeps and reuses this instance.
		Builder builder = DialogUtil.getSimpleDialog(activity, getString(activity, titleId), getString(activity, messageId));
		builder.setPositiveButton(getString(activity, R.string.play_store), getPlayStoreAction(activity));
		builder.setNegativeButton(getString(activity, R.string.cancel), getIgnoreUpdateAction(activity, required));
		return builder.create();
	}

    /**
     * Order is subscription, single copy, voucher; the voucher is always added, so the list is
     * never empty.
     */
    private static String[] getPaymentChoiceValues(final Activity activity, final boolean subscriptionEnabled, final boolean singleCopyEnabled) {
        // creating values according to the enabled payment options
        final List<String> values = new ArrayList<String>(4);
        addPaymentChoice(activity, values, subscriptionEnabled, activity.getString(R.string.payment_subscription_owned, getString(activity, R.string.app_name)));
        addPaymentChoice(activity, values, singleCopyEnabled, activity.getString(R.string.payment_single_copy));
        addPaymentChoice(activity, values, true, activity.getString(R.string.payment_voucher));

        return values.toArray(new String[values.size()]);
    }

	private static void addPaymentChoice(final Context context, final List<String> values, boolean addValue, String value) {
		if (addValue) {
			values.add(value);
		}
	}
	
	private static String[] getDownloadChoiceValues(final Activity activity, final boolean isDownloaded) {
		final String[] values = getDownloadChoiceValues(activity);

		// Only the first label changes, so index Choice.DOWNLOAD_FULL still points at the full
		// download.
		if (isDownloaded) {
			values[0] = getString(activity, R.string.download_option_read);
		}
		
		return values;
	}
	
    private static String[] getDownloadChoiceValues(final Activity activity) {
        return new String[] {
				getString(activity, R.string.download_option_download), getString(activity, R.string.download_option_full_download)
        };
    }
	
	private static DialogInterface.OnClickListener getPlayStoreAction(final Activity activity) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String appName = PaperApp.appName;
				try
				{
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
				} 
				catch (ActivityNotFoundException anfe)
				{
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
				}
			}
		};
	}
	
	private static DialogInterface.OnClickListener getIgnoreUpdateAction(final Activity activity, final boolean required) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A required update leaves no way to go on, so the activity is closed; otherwise
				// only the in-memory flag is cleared, so the notice can come back after the app
				// restarts.
				if (required) {
		            // the update is required, exit
					if (activity != null) {
							activity.finish();
					}
					
				} else {
					TrackingUtil.trackUpdates("Gebruiker negeert melding over nieuwe versie van de app");
					// update is not required, remember that the user doesn't want to update at this time
					PaperApp.newVersionAvailable = false;
				}
			}
		};
	}

	private static AlertDialog.Builder getDownloadOptionsDialog(final Activity activity, final String title, final String pubDate, final View view,
																final boolean addRead, final DialogInterface.OnClickListener action) {
		final DownloadOptionsAdapter downloadOptionsAdapter = new DownloadOptionsAdapter(activity, getDownloadChoiceValues(activity, addRead));
		// Title is the publication name and date separated by one space.
		AlertDialog.Builder downloadOptionDialog = getMultipleChoiceDialog(activity, title + " " + pubDate, action, downloadOptionsAdapter);
		// The "remember choice" view is only attached for papers not yet downloaded.
		if (!addRead) {
			downloadOptionDialog = downloadOptionDialog.setView(view);
		}
		return downloadOptionDialog;
	}
	
	private static Builder getMultipleChoiceDialog(final Activity activity, final String title, final OnClickListener itemSelectedAction, final ArrayAdapter adapter) {
		// Message stays null because an AlertDialog message takes the place of the item list. No
		// item is preselected (-1), and picking one calls the listener straight away, with no OK
		// button.
		return getSimpleDialog(activity, title, null)
				.setSingleChoiceItems(adapter, -1, itemSelectedAction);
	}
	
	/** Builds a base dialog with a 'ok' button.
	 * @param activity the calling activity
	 * @param title the title
	 * @param message the message
	 * @param action the action to execute when pressing the ok button
	 * @return a simple base dialog
	 */
	protected static Builder getBaseDialog(final Activity activity, final String title, final String message, final OnClickListener action) {
		return getSimpleDialog(activity, title, message)
			.setPositiveButton(getString(activity, R.string.ok), action);
	}

	/**
	 * Takes any Context, but the Builder needs one that can host a window to show.
	 */
	private static Builder getSimpleDialog(final Context context, final String title, final String message) {
		return new Builder(context)
			.setTitle(title)
			.setMessage(message);
	}

    protected static OnClickListener getPaymentChoiceClickListener(final Activity activity, final Bundle bundle, final String[] choices) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Choices are matched by their label, not by position, because the list holds only
                // the enabled options and the positions shift. Each label here must be built
                // exactly as in getPaymentChoiceValues, subscription label with the app name
                // included, or no branch matches and the dialog just closes. The checks are
                // separate ifs, so two labels that were equal ignoring case would run both
                // actions.
                String choiceString = choices[which];
                if (choiceString.equalsIgnoreCase(activity.getString(R.string.payment_subscription_owned, activity.getString(R.string.app_name)))) {
                    // user has a subscription and pressed use subscription, authenticate
					AuthenticationActivity.start(activity, bundle.getString("ARG_SSO_URL"), false, AuthenticationActivity.REQUEST_CODE, bundle);
				} 

				if (choiceString.equalsIgnoreCase(getString(activity, R.string.payment_single_copy))) {
					DeveloperPayLoad payLoad = new DeveloperPayLoad(bundle.getLong("ARG_PAPER_ID"), bundle.getLong("ARG_DMZ_PAPER_ID"), bundle.getString("ARG_ZONE_CODE"), bundle.getLong("ARG_BOOK_ID"));
					String productId = bundle.getString("ARG_PRODUCT_ID");
					BillingHelper.launchInAppPurchaseFlow(payLoad, productId, activity);
				}

				if (choiceString.equalsIgnoreCase(getString(activity, R.string.payment_voucher))) {
					showDialog(activity, Dialogs.VOUCHER_CODE, bundle);
				}

				dialog.dismiss();
			}
		};
	}
	
	private static DialogInterface.OnClickListener downloadOptionSelectedListener(final Activity activity, final PaperDto paper,
																   final String paperUrl, final String postPaymentUrl, final String pubDate, final DownloadDialogDto downloadDto)
	{
		return new DialogInterface.OnClickListener () {
			@Override
			public void onClick(final DialogInterface dialog, final int selectedDownloadOption) {
				// The listener receives the list position, compared with the index of the full
				// download item.
				boolean downloadFull = (selectedDownloadOption == Choice.DOWNLOAD_FULL);
				
				// Start the actual download
				dialog.dismiss();
				// Downloads on PaperApp.paperService after closing the dialog.
				PaperApp.paperService.download(activity, paper, paperUrl, pubDate, downloadFull, true, false);
				
				// store current choice if the user wants to
				if (downloadDto.getCheckBox().isChecked()) {
					// Stored codes are "1" for a normal and "2" for a full download, read back by
					// getLargeUpdateAcceptedListener.
					String storeValue = downloadFull ? DownloadOptionPreference.DOWNLOAD_OPTION_FULL : DownloadOptionPreference.DOWNLOAD_OPTION_FAST;
					Preferences.DEFAULT_DOWNLOAD_OPTION.setValue(activity, storeValue);
				}
				
				// If needed, show an additional web view with the redirect url
				if (StringUtils.isNotEmpty(postPaymentUrl)) {
					// Opened on the app-wide activity, not the one passed in.
					InAppWebActivity.start(PaperApp.activity, postPaymentUrl);
				}
			}
		};
	}
	
	private static OnClickListener getLargeUpdateAcceptedListener(final Activity activity, final long paperId, final HomePaperDto paper) {
		return new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// A stored default skips the options dialog: "1" starts a normal update, "2" a
				// full one, and any other value, such as nothing stored, opens dialog 19 to ask.
				if (Preferences.DEFAULT_DOWNLOAD_OPTION.getValueAsString(activity).equals(DownloadOptionPreference.DOWNLOAD_OPTION_FAST)) {
					new DownloadUpdateTask(paperId, paper).execute(false);
				} else if (Preferences.DEFAULT_DOWNLOAD_OPTION.getValueAsString(activity).equals(DownloadOptionPreference.DOWNLOAD_OPTION_FULL)) {
					new DownloadUpdateTask(paperId, paper).execute(true);
				} else {
					Bundle args = new Bundle();
					args.putLong("ARG_EXISTING_PAPER_ID", paperId);
					args.putParcelable("ARG_PAPER", paper);
					// 19 is the id getUpdateOptionsDialog registers, so the activity's dialog
					// factory must build that dialog for this id from these args.
					showDialog(activity, Dialogs.UPDATE_OPTIONS, args);
				}
				dialog.dismiss();
			}
		};
	}

	private static OnClickListener getLargeUpdateCanceledListener(final Activity activity, final long paperId, final HomePaperDto paper) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PaperApp.largeUpdateVisibleDialog = false;
				Log.i(TAG, "Ignoring large update with dmzId: " + paper.getDmzPaperId());
				// Tells local receivers the update was dropped, keyed by the paper's own id.
				Intent i = LargeUpdateCanceledReceiver.createIntent(paper.getPaperId());
			    LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
			    // When a large update was pending, the user is sent to the kiosk details before
			    // this activity finishes, and the flag is cleared so this happens only once.
			    if (PaperApp.largeUpdateAvailable) {
					// redirect user to KioskDetailsActivity
					KioskDetailsActivity.start(activity, paperId, true, false);
					activity.finish();
					PaperApp.largeUpdateAvailable = false;
		        }
			}
		};
	}
	
	private static boolean useSubscriptionEnabled(final Context context) {
		return StringUtils.getBoolean(getString(context, R.string.use_subscription_enabled));
	}
	
	protected static String getString(final Context context, final int resourceId) {
		// All string lookups go through the shared RString instance.
		return res.get(context, resourceId);
	}
	
	/**
	 * Dto that holds a view with a checkbox that lets the user store a preference
	 */
	private static class DownloadDialogDto {
		private final View choiceView;
		private final CheckBox checkBox;
	
		private DownloadDialogDto(final Activity activity) {
			// Inflated with no parent, so the view can be handed to the dialog with setView.
			choiceView = LayoutInflater.from(activity).inflate(R.layout.remember_choice_dialog, null);
			checkBox = (CheckBox) choiceView.findViewById(R.id.remember_checkbox);
			checkBox.setText(getString(activity, R.string.download_option_save_choice));
		}

		public View getChoiceView() {
			return choiceView;
		}
		
		public CheckBox getCheckBox() {
			return checkBox;
		}
	}
}

package mobi.zennotix.android.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import mobi.zennotix.android.common.utils.interfaces.OnConfirmDialogDismissedListener;

/**
 * This class contains utils methods to close, open and build some dialogs
 */
public final class DialogUtils {

	/**
	 * A private constructor to avoid instantiation.
	 */
	private DialogUtils() {
		// utility class
	}

	/**
	 * Close all given dialogs.
	 *
	 * @param inDialogs Dialogs to close
	 */
	public static void close(final Dialog... inDialogs) {
		// Only dialogs that are showing are dismissed, and their array slots set to null. A caller
		// passing its own array sees those slots cleared, while separate variables passed as
		// varargs are unchanged.
		for (int i = inDialogs.length - 1; i >= 0; i--) {
			if (inDialogs[i] != null && inDialogs[i].isShowing()) {
				inDialogs[i].dismiss();
				inDialogs[i] = null;
			}
		}
	}

	/**
	 * Create an {@link android.app.AlertDialog} with 2 buttons (Negative, Positive)
	 * with a listener attached {@link OnConfirmDialogDismissedListener}.
	 *
	 * @param inContext     the current Context
	 * @param inTitle       the dialog title (resource)
	 * @param inMessage     the dialog content (resource)
	 * @param inIcon        the dialog icon
	 * @param inPosTxt      the positive button text (resource)
	 * @param inNegTxt      the negative button text (resource)
	 * @param inListener    custom listener
	 * @return the created confirm dialog
	 */
	public static AlertDialog createConfirmDialog(final Context inContext,
												  @StringRes int inTitle, @StringRes int inMessage, @DrawableRes int inIcon,
												  @StringRes int inPosTxt, @StringRes int inNegTxt,
												  final OnConfirmDialogDismissedListener inListener
	) {
		// A resource id of 0 means no title or message, passed on as null.
		return createConfirmDialog(inContext,
				inTitle != 0 ? inContext.getString(inTitle) : null,
				inMessage != 0 ? inContext.getString(inMessage) : null,
				inIcon,
				inPosTxt, inNegTxt,
				inListener);
	}

	/**
	 * Create an {@link android.app.AlertDialog} with 2 buttons (Negative, Positive)
	 * with a listener attached {@link OnConfirmDialogDismissedListener}.
	 *
	 * @param inContext     the current Context
	 * @param inTitle       the dialog title
	 * @param inMessage     the dialog content
	 * @param inIcon        the dialog icon
	 * @param inPosTxt      the positive button text (resource)
	 * @param inNegTxt      the negative button text (resource)
	 * @param inListener    custom listener
	 * @return the created confirm dialog
	 */
	public static AlertDialog createConfirmDialog(final Context inContext,
												  String inTitle, String inMessage, @DrawableRes int inIcon,
												  @StringRes int inPosTxt, @StringRes int inNegTxt,
												  OnConfirmDialogDismissedListener inListener
	) {

		// Final listener
		final OnConfirmDialogDismissedListener listener;
		// A null listener is replaced by a default one, so the button callbacks never see null.
		if (inListener == null) {
			listener = new OnConfirmDialogDismissedListener();
		} else {
			listener = inListener;
		}

		// Build the dialog
		AlertDialog.Builder b = new AlertDialog.Builder(inContext);
		b.setIcon(inIcon);
		b.setMessage(inMessage);
		b.setTitle(inTitle);
		// The listener decides both back-key cancellation and, below, cancellation by touching
		// outside.
		b.setCancelable(listener.isCancelable());
		b.setNegativeButton(inNegTxt, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the negative button reaches onCancel. No cancel listener is set, so back or
				// outside-touch dismissal does not call the listener.
				listener.onCancel(dialog);
			}
		});
		b.setPositiveButton(inPosTxt, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirm(dialog);
			}
		});
		AlertDialog dialog = b.create();
		// Must match the builder's cancelable flag, or outside touches would behave differently
		// from the back key.
		dialog.setCanceledOnTouchOutside(listener.isCancelable());
		return dialog;
	}

	/**
	 * Show an {@link android.app.AlertDialog} with 2 buttons (Negative, Positive)
	 * with a listener attached {@link OnConfirmDialogDismissedListener}.
	 *
	 * <p><strong>NOTE :</strong> the dialog is not shown if the activity
	 * is already finishing</p>
	 *
	 * @param inContext     the current activity context
	 * @param inTitle       the dialog title
	 * @param inMessage     the dialog content
	 * @param inIcon        the dialog icon
	 * @param inPosTxt      the positive button text
	 * @param inNegTxt      the negative button text
	 * @param inListener    custom listener
	 * @return the created confirm dialog
	 */
	public static AlertDialog showConfirmDialog(final Activity inContext,
												String inTitle, String inMessage, @DrawableRes int inIcon,
												@StringRes int inPosTxt, @StringRes int inNegTxt,
												OnConfirmDialogDismissedListener inListener
	) {
		AlertDialog dialog = createConfirmDialog (
				inContext,
				inTitle,
				inMessage,
				inIcon,
				inPosTxt,
				inNegTxt,
				inListener
		);

		// A finishing activity can no longer show a window. The dialog is still returned, unshown.
		if (!inContext.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Show an {@link android.app.AlertDialog} with 2 buttons (Negative, Positive)
	 * with a listener attached {@link OnConfirmDialogDismissedListener}.
	 *
	 * <p><strong>NOTE :</strong> the dialog is not shown if the activity
	 * is already finishing</p>
	 *
	 * @param inContext     the current activity context
	 * @param inTitle       the dialog title (resource)
	 * @param inMessage     the dialog content (resource)
	 * @param inIcon        the dialog icon
	 * @param inPosTxt      the positive button text (resource)
	 * @param inNegTxt      the negative button text (resource)
	 * @param inListener    custom listener
	 * @return the created confirm dialog
	 */
	public static AlertDialog showConfirmDialog(final Activity inContext,
												@StringRes int inTitle, @StringRes int inMessage, @DrawableRes int inIcon,
												@StringRes int inPosTxt, @StringRes int inNegTxt,
												final OnConfirmDialogDismissedListener inListener
	) {
		// Ids of 0 become null text before delegating to the string overload.
		return showConfirmDialog(inContext,
				inTitle != 0 ? inContext.getString(inTitle) : null,
				inMessage != 0 ? inContext.getString(inMessage) : null,
				inIcon,
				inPosTxt, inNegTxt,
				inListener);
	}

	/**
	 * Create an {@link android.app.AlertDialog} with 1 button
	 *
	 * @param inContext     the current activity context
	 * @param inTitle       the dialog title (resource)
	 * @param inMessage     the dialog content (resource)
	 * @param inIcon        the dialog icon (resource)
	 * @param inButtonText  the dialog button text (resource)
	 * @return the created alert dialog
	 */
	public static AlertDialog createAlertDialog(final Context inContext,
												@StringRes int inTitle, @StringRes int inMessage, @DrawableRes int inIcon,
												@StringRes int inButtonText
	) {
		// Build the dialog
		AlertDialog.Builder b = new AlertDialog.Builder(inContext);
		b.setIcon(inIcon);
		b.setMessage(inMessage);
		b.setTitle(inTitle);
		// Always cancelable by back key and outside touch, and no listener is notified.
		b.setCancelable(true);
		b.setNeutralButton(inButtonText, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = b.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Create an {@link android.app.AlertDialog} with 1 button
	 *
	 * @param inContext     the current activity context
	 * @param inTitle       the dialog title
	 * @param inMessage     the dialog content
	 * @param inIcon        the dialog icon (resource)
	 * @param inButtonText  the dialog button text (resource)
	 * @return the created alert dialog
	 */
	public static AlertDialog createAlertDialog(final Context inContext,
												String inTitle, String inMessage, @DrawableRes int inIcon,
												@StringRes int inButtonText
	) {
		// Build the dialog
		AlertDialog.Builder b = new AlertDialog.Builder(inContext);
		b.setIcon(inIcon);
		b.setMessage(inMessage);
		b.setTitle(inTitle);
		b.setCancelable(true);
		b.setNeutralButton(inButtonText, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = b.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Show an {@link android.app.AlertDialog} with 1 button.
	 *
	 * <p><strong>NOTE :</strong> the dialog is not shown if the activity
	 * is already finishing</p>
	 *
	 * @param inActivity    the current activity context
	 * @param inTitle       the dialog title (resource)
	 * @param inMessage     the dialog content (resource)
	 * @param inIcon        the dialog icon (resource)
	 * @param inButtonText  the dialog button text (resource)
	 * @return the created alert dialog
	 */
	public static AlertDialog showAlertDialog(final Activity inActivity,
											  @StringRes int inTitle, @StringRes int inMessage, @DrawableRes int inIcon,
											  @StringRes int inButtonText
	) {
		AlertDialog dialog = createAlertDialog(inActivity, inTitle, inMessage, inIcon, inButtonText);

		// The dialog is built first and returned even when the activity is finishing and it is not
		// shown.
		if (!inActivity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	/**
	 * Show an {@link android.app.AlertDialog} with 1 button.
	 *
	 * <p><strong>NOTE :</strong> the dialog is not shown if the activity
	 * is already finishing</p>
	 *
	 * @param inActivity    the current activity context
	 * @param inTitle       the dialog title
	 * @param inMessage     the dialog content
	 * @param inIcon        the dialog icon (resource)
	 * @param inButtonText  the dialog button text (resource)
	 * @return the created alert dialog
	 */
	public static AlertDialog showAlertDialog(final Activity inActivity,
											  String inTitle, String inMessage, @DrawableRes int inIcon,
											  @StringRes int inButtonText
	) {
		AlertDialog dialog = createAlertDialog(inActivity, inTitle, inMessage, inIcon, inButtonText);

		// The dialog is returned whether or not it was shown.
		if (!inActivity.isFinishing()) {
			dialog.show();
		}
		return dialog;
	}
}

package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.receiver.InputValidationReceiver;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;

public abstract class VoucherCodeBaseView extends InputDialogView {

	protected VoucherCodeBaseView(Activity activity) {
		super(activity);
	}
	
	/**
	 * When offline this shows the NO_CONNECTION dialog and leaves the input dialog open. When online it closes the
	 * dialog and shows progress. The validation result then arrives later through
	 * InputValidationReceiver, since local broadcasts are delivered asynchronously.
	 */
	protected void doCheck(Activity activity,
			long paperId, long bookId, Progressbar progressbar, boolean clickOnIcon,
			String voucherCode, String email) {
		if (!PaperApp.isOnline()) {
            DialogUtil.showDialog(activity, Dialogs.NO_CONNECTION);
        } else {
            dialog.dismiss();
            updateProgressbar(progressbar);
			final Intent broadcast = InputValidationReceiver.createIntent(paperId, bookId, voucherCode, email, clickOnIcon);
			LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
        }
	}
}

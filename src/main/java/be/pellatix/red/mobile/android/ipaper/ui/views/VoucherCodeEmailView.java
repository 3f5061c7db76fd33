/*
 * Dialog content asking for an email address to send along with
 * PaperApp.lastUsedInvalidVoucherCode, gated by a conditions checkbox. The positive button is
 * enabled only while the email field is non-empty and the box is checked, and check() tests both
 * again before handing off to doCheck. The view, lastEditText and dialog fields used here are set
 * up by the InputDialogView base.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

public class VoucherCodeEmailView extends VoucherCodeBaseView {
	
	/**
	 * Read by both setButtonEnabled and check, so the checkbox gates both the button state and the
	 * submission itself.
	 */
	private final CheckBox conditionsCheckbox;

	public VoucherCodeEmailView(Activity activity, String email) {
		super(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.voucher_code_email_dialog, null);
        setString(view, R.id.voucher_code_email_text,
                activity.getString(R.string.voucher_code_email_text, activity.getString(R.string.app_name)));
        setString(view, R.id.voucher_code_email_label, activity.getString(R.string.voucher_code_email_title));

		conditionsCheckbox = (CheckBox) view.findViewById(R.id.voucher_code_email_conditions);
		conditionsCheckbox.setText(activity.getString(R.string.voucher_code_email_conditions, activity.getString(R.string.app_name)));
		// The listener is registered before lastEditText is assigned below. This works because it
		// only runs when the box is toggled, after construction has finished.
		conditionsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Re-evaluates the button whenever the box toggles. setButtonEnabled also ANDs in
				// the checkbox state, so unchecking disables the button even when text is present.
				setButtonEnabled(StringUtils.isNotEmpty(lastEditText.getText().toString()));
			}
		});
		
        lastEditText = (ClearableEditText) view.findViewById(R.id.voucher_code_email);
        // Pre-fills the field with the email the caller passed in.
        lastEditText.setText(email);
	}

	@Override
	public int getTitleId() {
		return R.string.voucher_code_email_title;
	}

	@Override
	public int getDialogId() {
		return Dialogs.VOUCHER_EMAIL;
	}

	@Override
	public void check(Activity activity,
			long paperId, long bookId, Progressbar progressbar, boolean clickOnIcon) {
		final String email = lastEditText.getText().toString();
		// When the box is unchecked or the email is empty, nothing happens: no dialog is shown and
		// no broadcast is sent.
		if (conditionsCheckbox.isChecked() && StringUtils.isNotEmpty(email))
			doCheck(activity, paperId, bookId, progressbar, clickOnIcon,
				PaperApp.lastUsedInvalidVoucherCode, email);
	}
	
	@Override
	protected void setButtonEnabled(boolean enabled) {
		// The caller's condition is combined with the checkbox, so neither one alone can enable
		// the button.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled && conditionsCheckbox.isChecked());
	}

}

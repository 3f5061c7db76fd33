/*
 * Dialog content for entering a voucher code, pre-filled with PaperApp.lastUsedInvalidVoucherCode.
 * check() sends the typed code and a null email to doCheck. The positive button starts enabled
 * only if the field already holds text, and setButtonEnabled applies the flag it receives
 * unchanged.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;

public class VoucherCodeView extends VoucherCodeBaseView {

    public VoucherCodeView(Activity activity) {
    	super(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.voucher_code_dialog, null);
        setString(view, R.id.voucher_code_label, activity.getString(R.string.voucher_code));
        lastEditText = (ClearableEditText) view.findViewById(R.id.voucher_code);
        lastEditText.setText(PaperApp.lastUsedInvalidVoucherCode);
    }

    @Override
	public void check(Activity activity,
			long paperId, long bookId, Progressbar progressbar, boolean clickOnIcon) {
		// The email argument is null because this dialog collects only the code; the email variant
		// supplies it instead.
		doCheck(activity, paperId, bookId, progressbar, clickOnIcon,
		        lastEditText.getText().toString(), null);
	}
    
    @Override
	public int getTitleId() {
		return R.string.payment_voucher;
	}

	@Override
	public int getDialogId() {
		return Dialogs.VOUCHER_CODE;
	}
	
	@Override
	protected void setButtonEnabled(boolean enabled) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	}
	
	@Override
    protected boolean shouldButtonBeEnabledOnShow() {
		// TextUtils.isEmpty is true for a null or zero-length value, so an empty pre-fill starts
		// with the button disabled.
		return !TextUtils.isEmpty(lastEditText.getText());
	}
}

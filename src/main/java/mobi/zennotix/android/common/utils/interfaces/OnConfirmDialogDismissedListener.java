package mobi.zennotix.android.common.utils.interfaces;

import android.content.DialogInterface;

/**
 * Listener of a confirm dialog (see DialogUtils). This default, used when no listener is given,
 * makes a cancelable dialog whose buttons only close it; override what is needed.
 */
public class OnConfirmDialogDismissedListener {

    /**
     * Whether the back key and a touch outside close the dialog. Default: true.
     */
    public boolean isCancelable() {
        return true;
    }

    /**
     * Called when the negative button is clicked.
     *
     * @param dialog the dialog
     */
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Called when the positive button is clicked.
     *
     * @param dialog the dialog
     */
    public void onConfirm(DialogInterface dialog) {
    }
}

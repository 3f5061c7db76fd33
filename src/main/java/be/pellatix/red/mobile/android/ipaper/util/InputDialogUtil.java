/*
 * Builds the confirm/cancel alert dialog around an InputDialogView. Two ids and a flag are read
 * from the argument bundle, and both the positive button and the last text field's action hand
 * them to the view's check. The dialog is then registered with the view and set up for removal
 * when it closes.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.ui.views.InputDialogView;
import be.pellatix.red.mobile.android.ipaper.ui.views.Progressbar;

public class InputDialogUtil extends DialogUtil {
    public static Dialog getInputDialog(Bundle args, final Progressbar progressbar, final InputDialogView view) {
        // A null bundle or a missing key both give Constants.UNKNOWN_LONG, so the view receives
        // that sentinel instead of an id.
        long paperId = getId(args, "ARG_PAPER_ID");
        long bookId = getId(args, "ARG_BOOK_ID");
        // A null bundle or a missing key means false.
        final boolean clickOnIcon = args != null && args.getBoolean("ARG_CLICK_ON_ICON");
        final Activity activity = view.getActivity();

        AlertDialog.Builder builder = getBaseDialog(activity,
                                                    getString(activity, view.getTitleId()),
                                                    null,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // Confirming hands the captured ids, progress bar
                                                            // and flag to the view's check.
                                                            view.check(activity, paperId, bookId, progressbar, clickOnIcon);
                                                        }
                                                    })
                                     .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int id) {
                                             dialog.cancel();
                                         }
                                     })
                                     .setView(view.getView())
                                     .setCancelable(true);

        AlertDialog dialog = builder.create();

        setDialogShouldBeRemovedWhenClosed(activity, dialog, view.getDialogId());
        // The view keeps a reference to the dialog that contains it.
        view.setDialog(dialog);
        // This gets the same values as the positive button, so the text field action and the
        // button reach the view with identical arguments.
        view.setLastEditTextActionListener(paperId, bookId, progressbar, clickOnIcon);

        return dialog;
    }

    private static long getId(Bundle args, String argumentId) {
        return args != null ? args.getLong(argumentId, Constants.UNKNOWN_LONG) : Constants.UNKNOWN_LONG;
    }

}

/*
 * package be.pellatix.red.mobile.android.ipaper.ui.views;
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.ProgressBarStyle;
import be.pellatix.red.mobile.android.ipaper.receiver.ProgressbarHandler;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BaseFragmentActivity;
import be.pellatix.red.mobile.android.ipaper.ui.comp.BasePreferenceActivity;
import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

/**
 * Base for input dialogs: subclasses supply the layout, title, dialog id, the validation in check
 * and how the confirm button is enabled. The constructor sets up a progress handler that sends
 * progress to whichever base activity hosts the dialog. setLastEditTextActionListener then ties
 * the dialog's show event and the last text field to that button state and to check, so view,
 * dialog and lastEditText must be set before it is called.
 */
public abstract class InputDialogView {

    private final Activity activity;
    protected View view;
    protected AlertDialog dialog;
    protected ClearableEditText lastEditText;
    private ProgressbarHandler progressBarHandler;
    /**
     * Stays null unless the host is a KioskDetailsActivity; in that case the validating indicator
     * is placed in that activity's progress container.
     */
    private ViewGroup progressBarViewGroup = null;

    protected InputDialogView(Activity activity) {
        this.activity = activity;
        if (activity instanceof KioskDetailsActivity) {
            KioskDetailsActivity kioskDetailsActivity = (KioskDetailsActivity) activity;
            progressBarViewGroup = kioskDetailsActivity.getProgressBarViewContainer();
        }
        setProgressBarHandler();
    }

    public abstract int getDialogId();

    public View getView() {
        return view;
    }

    public Activity getActivity() {
        return activity;
    }

    public abstract int getTitleId();

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Called when the user confirms from the keyboard; a subclass runs its validation here and may
     * call updateProgressbar while it works.
     */
    public abstract void check(final Activity activity, final long paperId, final long bookId,
            final Progressbar progressbar, final boolean clickOnIcon);

    /**
     * Needs dialog and lastEditText set first, since both are dereferenced right away.
     */
    public void setLastEditTextActionListener(final long paperId, final long bookId, final Progressbar progressbar, final boolean clickOnIcon) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Sets the starting button state each time the dialog appears. By default the
                // button starts disabled until text is typed.
                setButtonEnabled(shouldButtonBeEnabledOnShow());
            }
        });

        lastEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the last field's text decides the button state; any text, even a single
                // character, enables it.
                setButtonEnabled(StringUtils.isNotEmpty(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lastEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // keyEvent is null when the action did not come from an enter key
                if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Either the Done action or an Enter key press submits. Returning true
                    // consumes the event so the editor takes no further action.
                    check(activity, paperId, bookId, progressbar, clickOnIcon);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Subclasses return true when the dialog can be confirmed without new input, for example when
     * a field comes prefilled.
     */
    protected boolean shouldButtonBeEnabledOnShow() {
        return false;
    }

    protected abstract void setButtonEnabled(boolean enabled);

    protected String getString(Activity activity, int resourceId) {
        return RString.getInstance().get(activity, resourceId);
    }

    protected void setString(View view, int textViewId, String text) {
        ((TextView) view.findViewById(textViewId)).setText(text);
    }

    /**
     * Hosts that are neither a BaseFragmentActivity nor a BasePreferenceActivity get no progress
     * update; the call does nothing.
     */
    protected void setProgressBarHandler() {
        progressBarHandler = new ProgressbarHandler() {
            @Override
            public void updateProgressbar(Progressbar progressbar) {
                if (activity instanceof BaseFragmentActivity) {
                    BaseFragmentActivity currentActivity = (BaseFragmentActivity) activity;
                    currentActivity.setProgressbar(progressbar);
                } else if (activity instanceof BasePreferenceActivity) {
                    BasePreferenceActivity currentActivity = (BasePreferenceActivity) activity;
                    currentActivity.setProgressbar(progressbar);
                }
            }
        };
    }

    /**
     * Shows an indeterminate, centred "validating" indicator, reusing the given Progressbar where
     * possible, and gives the result to the host activity.
     */
    protected void updateProgressbar(Progressbar progressbar) {
        progressBarHandler.updateProgressbar(Progressbar.showIndeterminateProgress(progressbar, activity,
                progressBarViewGroup, ProgressBarStyle.CENTER, null, getString(activity, R.string.state_validating), true));
    }
}

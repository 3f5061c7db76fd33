/*
 * Static helpers that Activities call from their lifecycle callbacks and from onCreateDialog. They
 * track the current screen in PaperApp.activity and keep a bind to RefreshHomeXmlService through
 * the shared PaperApp.refreshHomeXmlServiceConnection. onStart binds and counts the bind, and
 * onStop unbinds and decrements the count. onResume records the activity, binds again if another
 * activity started after it, and closes the screen or asks for an update when the version is
 * deprecated or storage is missing. onCreateDialog maps dialog ids to dialogs from DialogUtil and
 * InputDialogUtil, and its shutdown listener reads and clears PaperApp.startupException.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.HomePaperDto;
import be.pellatix.red.mobile.android.ipaper.receiver.InputValidationReceiver;
import be.pellatix.red.mobile.android.ipaper.service.RefreshHomeXmlService;
import be.pellatix.red.mobile.android.ipaper.ui.KioskDetailsActivity;
import be.pellatix.red.mobile.android.ipaper.ui.SplashScreenActivity;
import be.pellatix.red.mobile.android.ipaper.ui.views.Progressbar;
import be.pellatix.red.mobile.android.ipaper.ui.views.VoucherCodeEmailView;
import be.pellatix.red.mobile.android.ipaper.ui.views.VoucherCodeView;

public final class ActivityUtil {
    
    private static final String GRADIENT_RADIAL = "RADIAL";
    /**
     * Counts the binds made in onStart minus the unbinds that succeeded, and an unbind is tried
     * only while it is above zero; the bind made in onResume does not change it.
     */
    private static int activitiesBindedToRefreshService;
    /**
     * The last activity passed to onStart; onResume compares against it to avoid a second bind,
     * and the splash screen unbinds it when it starts.
     */
    private static Activity lastActivityToBindToRefreshService;
    
    public static void onCreate(Activity activity) {
        // Makes the new activity the current one, so that code reading PaperApp.activity, such as
        // the dialog listeners below, reaches this screen.
        PaperApp.activity = activity;
    }

    public static void onStart(Activity activity){
        if(activity instanceof SplashScreenActivity){
            // The splash screen first releases the bind held by the activity that started before
            // it, then binds for itself below.
            unbindActivityIfNeeded(lastActivityToBindToRefreshService);
        }
        // BIND_AUTO_CREATE creates the service if it is not running; every activity binds with the
        // same connection object from PaperApp.
        activity.bindService(new Intent(activity, RefreshHomeXmlService.class),
                PaperApp.refreshHomeXmlServiceConnection, Context.BIND_AUTO_CREATE);
        activitiesBindedToRefreshService++;
        lastActivityToBindToRefreshService = activity;
    }
    
    public static void onResume(Activity activity) {
        PaperApp.activity = activity;
        // In the usual onStart then onResume sequence on one activity, the last binder is this
        // activity and no second bind is made; a screen resumed after another activity's onStart
        // binds again.
        if(lastActivityToBindToRefreshService != activity){
            activity.bindService(new Intent(activity, RefreshHomeXmlService.class),
                    PaperApp.refreshHomeXmlServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (PaperApp.versionDeprecated) {
            Intent intent = activity.getIntent();
            // When the version is deprecated, any activity not launched with ACTION_MAIN,
            // including one with a null intent or action, is closed, and only the launcher entry
            // shows the update-required dialog.
            if (intent == null || intent.getAction()== null || !intent.getAction().equals(Intent.ACTION_MAIN)) {
                activity.finish();
            } else {
                activity.showDialog(Dialogs.NEW_VERSION_REQUIRED);
            }
        } else if (!PaperApp.externalStorageAvailable) {
            // Without external storage the activity is closed right away.
            activity.finish();
        }
    }
    
    public static void onStop(Activity activity){
        // Releases this activity's bind when it is no longer visible; the count is lowered only if
        // the unbind succeeds.
        unbindActivityIfNeeded(activity);
    }

    /**
     * unbindService throws IllegalArgumentException when this activity holds no bind on the
     * connection, for example after the splash screen already unbound it; the exception is
     * swallowed and the count stays unchanged.
     */
    private static void unbindActivityIfNeeded(Activity activity) {
        if(activitiesBindedToRefreshService > 0){
            try{
                activity.unbindService(PaperApp.refreshHomeXmlServiceConnection);
                activitiesBindedToRefreshService--;
            } catch(IllegalArgumentException e){
                // nothing to do here
            }
        }
    }
    
    public static void onDestroy() {
        // nothing to do here
    }
    
    /**
     * Builds a gradient from pub_first_color at the bottom to pub_second_color at the top; when
     * the pub_gradient string is exactly "RADIAL" it becomes a centred radial gradient instead.
     */
    public static void setGradientBackground(View mainView, Context context) {
        final RString res = RString.getInstance(); 
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { context.getResources().getColor(R.color.pub_first_color), context.getResources().getColor(R.color.pub_second_color) });
        
        if (res.get(context, R.string.pub_gradient).equals(GRADIENT_RADIAL)) {
            gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            // The radius is the larger display side divided by 1.25, so a 1080x1920 display gives
            // 1920 / 1.25 = 1536 pixels.
            gradientDrawable.setGradientRadius(getLargestDisplayDimension(context) / 1.25f);
            gradientDrawable.setGradientCenter(0.5f, 0.5f);
        }
        
        mainView.setBackgroundDrawable(gradientDrawable);
    }
    
    /**
     * Returns the largest dimension of the display, which is not necessarily the width.
     * 
     * @param ctx the {@link Context}
     * @return the maximum of the display width and height
     */
    @SuppressWarnings("deprecation")
    public static int getLargestDisplayDimension(Context ctx) {
        Display display = ScreenUtil.getDisplay(ctx);
        // The result does not depend on orientation: a 1080x1920 display gives 1920 in portrait
        // and in landscape.
        return Math.max(ScreenUtil.getCurrentWidth(display), ScreenUtil.getCurrentHeight(display));
    }
    
    public static void setTextAndMakeVisible(TextView view, String text) {
        // The view is shown even when text is null or empty.
        view.setVisibility(View.VISIBLE);
        view.setText(text);
    }
    
    /**
     * Measure the width of a given Cell that might be used in a ListView or GridView.
     * 
     * @param ctx the {@link Context}
     * @param view a {@link View} we want to measure the size of
     * @return the width of the view
     */
    public static int measureCellWidth(Context ctx, View view) {
        //We need a temporary frameLayout instance so we can
        //handle the layout parameters
        FrameLayout buffer = new FrameLayout(ctx);
        
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        //This is to make sure we have valid layoutparams
        //To perform a proper measure, we need to set the layoutParams
        buffer.addView(view, layoutParams);
        //The view to be measured needs a proper layout so we call forceLayout
        view.forceLayout();
        // The raw value 1000 has no mode bits, so it acts as an UNSPECIFIED MeasureSpec, and the
        // width measured is the view's own unconstrained wrap_content width.
        view.measure(1000, 1000);
        
        int measuredWidth = view.getMeasuredWidth();
        
        // Detaching the view from the temporary parent lets it be added to a real list or grid
        // later; a view that still has a parent cannot be added to another.
        buffer.removeAllViews();
        
        return measuredWidth;
    }
    
    /**
     * Returns null for any id without a case. Cases that read args need a non-null Bundle, and
     * progressbar is used only by the two voucher input dialogs.
     */
    public static Dialog onCreateDialog(final Activity activity, int id, final Bundle args, final Progressbar progressbar) {
        Dialog dialog = null;
        switch (id) {
            case Dialogs.NEW_VERSION_AVAILABLE:
                dialog = DialogUtil.getNewVersionAvailableDialog(activity, R.string.update_available_title, R.string.update_available_message, false);
                break;
            case Dialogs.DOWNLOAD_OPTIONS:
                dialog = DialogUtil.getDownloadOptionsDialog(activity, args);
                break;
            case Dialogs.NO_CONNECTION:
                // The no-connection alert closes through the shutdown listener without a full
                // restart, so after a startup failure it moves on from the splash screen instead
                // of closing it.
                dialog = DialogUtil.getAlertDialog(activity, R.string.no_connection_title, R.string.no_connection_message,
                        new OnClickListenerShutdown(false), true, id);
                break;
            case Dialogs.BILLING_UNAVAILABLE:
                dialog = DialogUtil.getAlertDialog(activity, R.string.billing_unavailable_title, R.string.billing_unavailable_message, null);
                break;
            case Dialogs.INVALID_ZONE:
                dialog = DialogUtil.getAlertDialog(activity, R.string.invalid_zone_title, R.string.invalid_zone_message, null);
                break;
            case Dialogs.INVALID_PAPER:
                dialog = DialogUtil.getAlertDialog(activity, R.string.invalid_paper_title, R.string.invalid_paper_message, null);
                break;
            case Dialogs.INVALID_RECEIPT:
                dialog = DialogUtil.getAlertDialog(activity, R.string.invalid_receipt_title, R.string.invalid_receipt_message, null);
                break;
            case Dialogs.INVALID_PUB_TITLE:
                dialog = DialogUtil.getAlertDialog(activity, R.string.invalid_pub_title, R.string.invalid_pub_message, null);
                break;
            case Dialogs.ALREADY_DOWNLOADED:
                dialog = DialogUtil.getAlertDialog(activity, R.string.already_downloaded_title, R.string.already_downloaded_message, null);
                break;
            case Dialogs.UNKNOWN_DMZ_ERROR: {
                // The message text comes from the server error in args, and the button reopens
                // payment only when args asks for it.
                DialogInterface.OnClickListener listener = getOnClickListenerForUnkownDmzError(args);
                dialog = DialogUtil.getAlertDialog(activity, R.string.unknown_error_title, args.getString("ARG_DMZ_ERROR"), listener, id);
                break;
            }
            case Dialogs.PAYMENT: {
                dialog = DialogUtil.getPaymentDialog(activity, args);
                break;
            }
            case Dialogs.NO_EXTERNAL_STORAGE:{
                dialog = DialogUtil.getAlertDialog(activity, R.string.external_storage_unavailable_title, R.string.external_storage_unavailable_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the screen once the user acknowledges that storage is
                        // unavailable.
                        if(activity != null){
                            activity.finish();
                        }
                    }
                });
                break;
            }
            case Dialogs.NEW_VERSION_REQUIRED: {
                dialog = DialogUtil.getNewVersionAvailableDialog(activity, R.string.update_available_title, R.string.update_required_message, true);
                break;
            }
            case Dialogs.NO_CONNECTION_AT_FIRST_STARTUP: {
                dialog = DialogUtil.getAlertDialog(activity, R.string.no_connection_title, R.string.no_connection_at_first_start_message, new OnClickListenerShutdown(true));
                break;
            }
            case Dialogs.UNKNOWN_ERROR: {
                // On first startup the listener needs a full restart and closes the current
                // screen; later starts continue past the error.
                if (Preferences.IS_FIRST_STARTUP.getValueAsBoolean(activity)) {
                    dialog = DialogUtil.getAlertDialog(activity, R.string.unknown_error_title, R.string.unknown_error_message, new OnClickListenerShutdown(true), true, id);
                } else {
                    dialog = DialogUtil.getAlertDialog(activity, R.string.unknown_error_title, R.string.unknown_error_message, new OnClickListenerShutdown(false), true, id);
                }
                break;
            }
            case Dialogs.COULD_NOT_VALIDATE: {
                dialog = DialogUtil.getAlertDialog(activity, R.string.could_not_validate_title, R.string.could_not_validate_message, null);
                break;
            }
            case Dialogs.LARGE_UPDATE: {
                // Both update dialogs read the installed paper's id and the HomePaperDto offered
                // as its replacement from args.
                final long existingPaperId = args.getLong("ARG_EXISTING_PAPER_ID");
                HomePaperDto paperDownloadOption = args.getParcelable("ARG_PAPER");
                dialog = DialogUtil.getLargeUpdateDialog(activity, existingPaperId, paperDownloadOption);
                break;
            }
            case Dialogs.UPDATE_OPTIONS:{
                final long existingPaperId = args.getLong("ARG_EXISTING_PAPER_ID");
                HomePaperDto paperDownloadOption = args.getParcelable("ARG_PAPER");
                dialog = DialogUtil.getUpdateOptionsDialog(activity, existingPaperId, paperDownloadOption);
                break;
            }
            case Dialogs.INVALID_DELIVERY_SCHEME: {
                dialog = DialogUtil.getAlertDialog(activity, R.string.invalid_delivery_scheme_title, R.string.invalid_delivery_scheme, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the delivery scheme alert, the payment dialog reopens with the
                        // same args, so the user can choose again.
                        DialogUtil.showDialog(activity, Dialogs.PAYMENT, args);
                    }
                });
                break;
            }
            case Dialogs.VOUCHER_CODE: {
                dialog = InputDialogUtil.getInputDialog(args, progressbar, new VoucherCodeView(activity));
                break;
            }
            case Dialogs.INVALID_VOUCHER_CODE: {
                dialog = DialogUtil.getAlertDialog(activity, R.string.invalid_voucher_code_title, args.getString("ARG_DMZ_ERROR"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An invalid code sends the user back to the voucher input with the same
                        // args.
                        DialogUtil.showDialog(activity, Dialogs.VOUCHER_CODE, args);
                    }
                }, id);
                break;
            }
            case Dialogs.VOUCHER_EMAIL: {
                dialog = InputDialogUtil.getInputDialog(args, progressbar, new VoucherCodeEmailView(activity, args.getString("ARG_EMAIL")));
                break;
            }
            case Dialogs.VOUCHER_EMAIL_INVALID: {
                dialog = DialogUtil.getAlertDialog(activity, R.string.voucher_code_email_title, R.string.voucher_code_email_invalid, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An invalid address reopens the e-mail input with the same args, which
                        // also hold the address to prefill.
                        DialogUtil.showDialog(activity, Dialogs.VOUCHER_EMAIL, args);
                    }
                });
                break;
            }
            case Dialogs.DEEPLINKING_WRONG_URI: {
                dialog = DialogUtil.getAlertDialog(activity, R.string.invalid_paper_title, R.string.deeplinking_wrong_uri, null);
                break;
            }
            case Dialogs.DEEPLINKING_OLD_PAPER: {
                dialog = DialogUtil.getAlertDialog(activity, R.string.invalid_paper_title, R.string.deeplinking_old_paper, null);
                break;
            }
            case Dialogs.EXTERNAL_STORAGE_IS_FULL: {
                dialog = DialogUtil.getAlertDialog(activity, R.string.external_storage_is_full_title, R.string.external_storage_is_full_text, null);
                break;
            }
                
            default:
                break;
        }
        
        return dialog;
    }

    /**
     * getBoolean returns false for a missing key, so without the flag the alert gets a null
     * listener and only dismisses.
     */
    private static DialogInterface.OnClickListener getOnClickListenerForUnkownDmzError(final Bundle args) {
        final DialogInterface.OnClickListener listener;
        if (args.getBoolean("ARG_SHOW_PAYMENT_DIALOG_AFTER_DMZ_ERROR")) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the activity that is current at click time, not the one that created
                    // the dialog.
                    DialogUtil.showDialog(PaperApp.activity, Dialogs.PAYMENT, args);
                }
            };
        } else {
            listener = null;
        }
        return listener;
    }
    
    /**
     * Dismiss handler for startup and connection errors. If a startup exception is pending, it
     * clears the flag and then either closes the current screen (full restart) or moves from the
     * splash screen to kiosk details. In both of those cases it then broadcasts a failed
     * validation. Without a pending exception it closes the screen only when a full restart is
     * required.
     */
    private static class OnClickListenerShutdown implements android.content.DialogInterface.OnClickListener {
        
        private final boolean fullStartupRequired;
        
        private OnClickListenerShutdown(final boolean fullStartupRequired) {
            super();
            this.fullStartupRequired = fullStartupRequired;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (PaperApp.startupException) {
                PaperApp.startupException = false;
                if (fullStartupRequired) {
                    PaperApp.activity.finish();
                } else {
                    // This path assumes the current activity is the SplashScreenActivity; any
                    // other activity makes the cast below throw ClassCastException.
                    startKioskDetailIfFromSplash();
                }
                sendValidationBroadcast(false);
            } else {
                if (fullStartupRequired) {
                    PaperApp.activity.finish();
                }
            }
        }

        private static void startKioskDetailIfFromSplash() {
            Activity splash = PaperApp.activity;
            SplashScreenActivity sp = ((SplashScreenActivity) splash);
            // Opens kiosk details for the newest paper known to the splash screen, then finishes
            // the splash screen so that Back does not return to it.
            KioskDetailsActivity.start(splash, sp.getNewestPaperId(), true, false);

            sp.finish();
        }

        private static void sendValidationBroadcast(final boolean clickOnIcon) {
            // Both ids are Constants.UNKNOWN_LONG and the result flag is false;
            // LocalBroadcastManager delivers the intent only to receivers registered in this
            // process.
            Intent intent = InputValidationReceiver.createIntent(Constants.UNKNOWN_LONG.longValue(), Constants.UNKNOWN_LONG.longValue(), false, clickOnIcon);
            LocalBroadcastManager.getInstance(PaperApp.activity).sendBroadcast(intent);
        }
        
    }
    
    /**
     * Holds only static members, so it is never instantiated.
     */
    private ActivityUtil() {
        // nothing to do here
    }
}

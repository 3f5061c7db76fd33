package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;

/**
 * Receiver that is able to notify about validated input: either a refreshed sso token or
 * an entered voucher code. A message with a non-empty voucher code is handled as a voucher
 * code, any other message as a token refresh.
 *
 * Send a {@link InputValidationReceiver#createIntent(long, long, boolean, boolean) Broadcast
 * Message} for the sso token, and
 * {@link InputValidationReceiver#createIntent(long, long, String, String, boolean) Broadcast
 * Message} for a voucher code, using the factory methods, and register this receiver to
 * receive them.
 *
 */
public final class InputValidationReceiver extends LocalReceiver<InputValidationHandler> {

    /**
     * Token refreshes and voucher codes share this one action; the receiver tells them apart only
     * by the voucher code.
     */
    private static final String VALIDATION_DONE = getUri("VALIDATION_DONE");
    private static final String PAPER_ID = getUri("PAPER_ID");
    private static final String BOOK_ID = getUri("BOOK_ID");
    private static final String REFRESH_SUCCESS = getUri("REFRESH_SUCCESS");
    private static final String CLICK_ON_ICON = getUri("CLICK_ON_ICON");
    private static final String VOUCHER_CODE = getUri("VOUCHER_CODE");
    private static final String VOUCHER_EMAIL = getUri("VOUCHER_EMAIL");
    
    /**
     * Creates a message that can be sent to notify that a new sso token was retrieved.
     *
     * @param paperId The paperId part of the message.
     * @param refreshSuccess Whether refreshing the token succeeded.
     * @param clickOnIcon If the user tried to launch this, then add this
     *  boolean to indicate that they should be served differently than
     *  if the intent came from a notification.
     */
    public static Intent createIntent(long paperId, long bookId, boolean refreshSuccess,
            boolean clickOnIcon) {
        // The shared extras come from getIntent; only the refresh flag is added.
        Intent result = getIntent(paperId, bookId, clickOnIcon);
        result.putExtra(REFRESH_SUCCESS, refreshSuccess);
        return result;
    }

    /**
     * Creates a message that can be sent to notify that a new voucher code was received.
     *
     * @param paperId The paperId part of the message.
     * @param voucherCode Entered voucher code.
     * @param email Entered email.
     * @param clickOnIcon If the user tried to launch this, then add this
     *  boolean to indicate that they should be served differently than
     *  if the intent came from a notification.
     */
    public static Intent createIntent(long paperId, long bookId, String voucherCode,
            String email, boolean clickOnIcon) {
        Intent result = getIntent(paperId, bookId, clickOnIcon);
        // A null or zero-length code turns this message into a token refresh. REFRESH_SUCCESS is
        // absent, so it reads as a failed refresh.
        result.putExtra(VOUCHER_CODE, voucherCode);
        result.putExtra(VOUCHER_EMAIL, email);
        return result;
    }

    public InputValidationReceiver(InputValidationHandler handler) {
        super(handler, VALIDATION_DONE);
    }
    
    /**
     * Writes the extras common to both message kinds, so both factories use identical keys.
     */
    private static Intent getIntent(long paperId, long bookId, boolean clickOnIcon) {
        Intent result = new Intent(VALIDATION_DONE);
        result.putExtra(PAPER_ID, paperId);
        result.putExtra(BOOK_ID, bookId);
        result.putExtra(CLICK_ON_ICON, clickOnIcon);
        return result;
    }

    @Override
    protected void onReceive(InputValidationHandler handler, Context context, Intent intent) {
        boolean clickOnIcon = intent.getBooleanExtra(CLICK_ON_ICON, false);
        // The ids are not checked; a missing id reaches either handler as Constants.UNKNOWN_LONG.
        long paperId = intent.getLongExtra(PAPER_ID, Constants.UNKNOWN_LONG);
        long bookId = intent.getLongExtra(BOOK_ID, Constants.UNKNOWN_LONG);
        String code = intent.getStringExtra(VOUCHER_CODE);
        // TextUtils.isEmpty treats both null and zero-length as empty, so either one takes the
        // refresh branch.
        if (TextUtils.isEmpty(code)) {
            // A missing flag counts as a failed refresh.
            boolean isRefreshSuccess = intent.getBooleanExtra(REFRESH_SUCCESS, false);
            handler.handleRefreshSsoTokenDone(paperId, bookId, isRefreshSuccess, clickOnIcon);
        } else {
            // The email is not checked and may be null.
            String email = intent.getStringExtra(VOUCHER_EMAIL);
            handler.handleVoucherCode(paperId, bookId, code, email, clickOnIcon);
        }
    }
}

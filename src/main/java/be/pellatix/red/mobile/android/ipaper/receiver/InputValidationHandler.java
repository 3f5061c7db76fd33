package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * @see InputValidationReceiver
 */
public interface InputValidationHandler {

    /**
     * Handles the broadcast message about the notification that a new sso token was retrieved.
     * The info given from the message concerns the result of the refresh sso token.
     *
     * @param paperId The paper's id.
     * @param bookId the paper's book id.
     * @param isRefreshSuccess Whether refreshing the token succeeded.
     * @param clickOnIcon If the user tried to launch this, then add this
     *  boolean to indicate that they should be served differently than
     *  if the intent came from a notification.
     */
    void handleRefreshSsoTokenDone(long paperId, long bookId, boolean isRefreshSuccess,
            boolean clickOnIcon);

    /**
     * Handles the broadcast message about the notification that a new voucher code was tried.
     *
     * @param paperId The paper's id.
     * @param bookId The papers book id.
     * @param voucherCode The voucher code.
     * @param email The used email.
     * @param clickOnIcon If the user tried to launch this, then add this
     *  boolean to indicate that they should be served differently than
     *  if the intent came from a notification.
     */
    void handleVoucherCode(long paperId, long bookId, String voucherCode,
            String email, boolean clickOnIcon);
}

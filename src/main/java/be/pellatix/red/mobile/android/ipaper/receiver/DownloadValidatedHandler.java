package be.pellatix.red.mobile.android.ipaper.receiver;

import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;

/**
 * @see DownloadValidatedReceiver
 */
public interface DownloadValidatedHandler {

    /**
     * Handles the broadcast message about the notification that a download was validated.
     * The info given from the message contains the details of the paper downloaded.
     *
     * @param paperDto The downloaded paper's details.
     * @param paperUrl Full paper download url.
     * @param postPaymentUrl Url to retry validation.
     * @param clickOnIcon If this was triggered from the icon in the grid
     *  or not, in case of no/expired subscriptions.
     */
    void handleDownloadValidated(PaperDto paperDto, String paperUrl,
            String postPaymentUrl, boolean clickOnIcon);
}

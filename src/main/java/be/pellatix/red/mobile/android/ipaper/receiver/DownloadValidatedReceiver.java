package be.pellatix.red.mobile.android.ipaper.receiver;

import android.content.Context;
import android.content.Intent;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.dto.PaperDto;
import be.pellatix.red.mobile.android.ipaper.dto.RedirectDto;

/**
 * Receiver that is able to validate a download.
 *
 * Send a {@link DownloadValidatedReceiver#broadcast(Context, PaperDto, RedirectDto, boolean)
 * Broadcast Message}, using the factory methods, and register this receiver to receive it.
 *
 */
public final class DownloadValidatedReceiver extends LocalReceiver<DownloadValidatedHandler> {

    private static final String DOWNLOAD_VALID = getUri("DOWNLOAD_VALID");
    private static final String PAPER_URL = getUri("PAPER_URL");
    private static final String POST_PAYMENT_URL = getUri("POST_PAYMENT_URL");
    /**
     * The paper travels as a Parcelable and is read back with getParcelableExtra, so PaperDto must
     * stay Parcelable.
     */
    private static final String PAPER_DTO = getUri("PAPER_DTO");
    private static final String CLICK_ON_ICON = getUri("CLICK_ON_ICON");
    
    /**
     * Broadcasts a message to notify that a download is validated.
     *
     * @param paperId The id of the paper to look up.
     * @param bookId The book id of the paper to look up.
     * @param redirectDto Holds the paper url and post payment url, may be {@code null}.
     * @param clickOnIcon If the user tried to launch this, then add this
     *  boolean to indicate that they should be served differently than
     *  if the intent came from a notification.
     */
    public static void broadcast(Context context, long paperId, long bookId,
            RedirectDto redirectDto, boolean clickOnIcon) {
        // If the lookup yields null, the message is still sent, but every receiver then ignores
        // it.
        PaperDto paperDto = PaperApp.paperService.getPaperDto(paperId, bookId);
        broadcast(context, paperDto, redirectDto, clickOnIcon);
    }

    /**
     * Broadcasts a message to notify that a download is validated.
     * 
     * @param paperDto The paper part of the message.
     * @param redirectDto Holds the paper url and post payment url, may be {@code null}.
     * @param clickOnIcon If the user tried to launch this, then add this
     *  boolean to indicate that they should be served differently than
     *  if the intent came from a notification.
     */
    public static void broadcast(Context context, PaperDto paperDto, RedirectDto redirectDto,
            boolean clickOnIcon) {
        Intent result = new Intent(DOWNLOAD_VALID);
        // Stored as a Parcelable; onReceive reads it back with getParcelableExtra.
        result.putExtra(PAPER_DTO, paperDto);
        result.putExtra(CLICK_ON_ICON, clickOnIcon);
        // Without a redirect both url extras are absent, and the handler receives null for
        // paperUrl and postPaymentUrl.
        if (redirectDto != null) {
            result.putExtra(PAPER_URL, redirectDto.getUrl());
            result.putExtra(POST_PAYMENT_URL, redirectDto.getPostPaymentUrl());
        }
        // Unlike most receivers here, this one sends the intent itself, through the local
        // broadcast manager, rather than returning it to the caller.
        broadcast(context, result);
    }

    public DownloadValidatedReceiver(DownloadValidatedHandler handler) {
        super(handler, DOWNLOAD_VALID);
    }

    @Override
    protected void onReceive(DownloadValidatedHandler handler, Context context, Intent intent) {
        String paperUrl = intent.getStringExtra(PAPER_URL);
        String postPaymentUrl = intent.getStringExtra(POST_PAYMENT_URL);
        PaperDto paperDto = intent.getParcelableExtra(PAPER_DTO);
        boolean clickOnIcon = intent.getBooleanExtra(CLICK_ON_ICON, false);
        // Messages without a paper are ignored. The urls are not checked and may still be null.
        if (paperDto != null) {
            handler.handleDownloadValidated(paperDto, paperUrl, postPaymentUrl, clickOnIcon);
        }
    }
}

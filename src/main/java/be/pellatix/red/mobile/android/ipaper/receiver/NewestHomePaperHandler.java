package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * @see NewestHomePaperReceiver
 */
public interface NewestHomePaperHandler {

    /**
     * Handles the broadcast message about the notification that a new homepaper may be available. The info
     * given from the message depends on the newest home paper.
     *
     * @param newestPaperId The newest home paper's id.
     */
    void handleNewestHomePaper(long newestPaperId);

}

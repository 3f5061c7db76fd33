package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * Takes a primitive long, so a null id cannot be passed.
 */
public interface NewestPaperHandler {

    /**
     * Handles the broadcast message about the notification that a new paper may be available. The info
     * given from the message depends on the newest paper.
     *
     * @param newestPaperId The newest paper's id.
     */
    void handleNewestPaper(long newestPaperId);

}

/*
 * Callback for the papers deleted broadcast, which carries no data.
 */
package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * @see PaperDeletedReceiver
 */
public interface PaperDeletedHandler {
    
    public void handlePaperDeleted();
    
}

/*
 * Callback that receives the paper id of a canceled large update.
 */
package be.pellatix.red.mobile.android.ipaper.receiver;

public interface LargeUpdateCanceledHandler {
    void handleLargeUpdateCanceled(long paperId);
}

package be.pellatix.red.mobile.android.ipaper.receiver;

import android.widget.ImageView;

/**
 * Both callbacks pass the target ImageView, so implementations need not track which view a picture
 * belongs to.
 */
public interface PictureDownloadedHandler {

    /**
     * Call if everything is ok.
     * 
     * @param ivCover The {@link ImageView} to load the bitmap in
     */
    public void handlePictureDownloaded(ImageView ivCover);

    /**
     * Call if something is wrong.
     * 
     * @param ivCover The {@link ImageView} to load the bitmap in
     * @param exception The exception
     */
    public void handlePictureError(ImageView ivCover, Exception exception);

}

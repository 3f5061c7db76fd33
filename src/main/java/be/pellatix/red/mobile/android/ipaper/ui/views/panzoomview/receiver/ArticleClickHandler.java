package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.receiver;

/**
 * Notifies listeners that an articles has been clicked.
 * 
 * 
 */
public interface ArticleClickHandler {

    /**
     * Called when an artice was clicked
     * 
     * @param bitmapX
     *            the x coordinate, scaled to bitmap coordinates
     * @param bitmapY
     *            the y coordinate, scaled to bitmap coordinates
     */
    public void articleClicked(float bitmapX, float bitmapY);

}

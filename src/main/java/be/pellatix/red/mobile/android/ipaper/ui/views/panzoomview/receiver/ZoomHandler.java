package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.receiver;

/**
 * Notifies listeners that the user has triggered a zoom type action.
 * 
 * 
 */
public interface ZoomHandler {

    /**
     * Internal zoom level changed to zoom in
     */
    public void zoomInTriggered(boolean skipAnimation);

    /**
     * Internal zoom level changed to zoom out
     */
    public void zoomOutTriggered();

    /**
     * Internal zoom level changed to the base level.
     */
    public void zoomBaseLevelTriggered();

}

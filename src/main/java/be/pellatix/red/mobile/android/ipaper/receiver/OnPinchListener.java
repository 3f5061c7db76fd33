package be.pellatix.red.mobile.android.ipaper.receiver;

/**
 * A listener that is notified of pinches.
 */
public interface OnPinchListener {
    
    /**
     * Only outward pinches are reported; there is no pinch-in callback.
     */
    public void pinchedOut();
}

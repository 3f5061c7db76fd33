/*
 * Mutable scroll offsets and zoom scale for the pan/zoom view, shared with DrawingThread. Each
 * setter raises a sticky altered flag only when the value really changes, and only setAltered
 * lowers it again. copy() and equals() cover scroll and zoom alone, which lets the drawing thread
 * compare its snapshot with the live state after a frame.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview;

public final class PanZoomState {
    private int scrollX, scrollY;
    private float zoomScale = 1.0f;
    private boolean altered = false;
    /**
     * Public and outside copy(), equals() and hashCode(), so they never affect change detection.
     */
    public boolean rightEdge, leftEdge;

    public void setScrollX(int scrollX) {
        updateAltered(this.scrollX, scrollX);
        this.scrollX = scrollX;
    }

    public void setScrollY(int scrollY) {
        updateAltered(this.scrollY, scrollY);
        this.scrollY = scrollY;
    }

    public void setZoomScale(float zoomScale) {
        updateAltered(this.zoomScale, zoomScale);
        this.zoomScale = zoomScale;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public boolean isAltered() {
        return altered;
    }
    
    public void setAltered(boolean altered) {
    	this.altered = altered;
    }
    
    private void updateAltered(int oldValue, int newValue) {
    	// Sticky OR: writing the same value leaves the flag as it was, and a different value sets
    	// it to true.
    	this.altered = this.altered || oldValue != newValue;
    }
    
    private void updateAltered(float oldValue, float newValue) {
    	this.altered = this.altered || oldValue !=newValue;
    }
    
    /**
     * The copy carries only scroll and zoom; its altered and edge flags stay false.
     */
    public PanZoomState copy() {
    	PanZoomState panZoomState = new PanZoomState();
    	panZoomState.scrollX = this.scrollX;
    	panZoomState.scrollY = this.scrollY;
    	panZoomState.zoomScale = this.zoomScale;
    	return panZoomState;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PanZoomState that = (PanZoomState) o;

		if (scrollX != that.scrollX) return false;
		if (scrollY != that.scrollY) return false;
		// Float.compare treats NaN as equal to itself and tells 0.0f apart from -0.0f, unlike the
		// != used in updateAltered.
		if (Float.compare(that.zoomScale, zoomScale) != 0) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = scrollX;
		result = 31 * result + scrollY;
		// Consistent with equals: +0.0f hashes to 0 while -0.0f hashes by its bits, matching
		// Float.compare treating them as different.
		result = 31 * result + (zoomScale != +0.0f ? Float.floatToIntBits(zoomScale) : 0);
		return result;
	}
}

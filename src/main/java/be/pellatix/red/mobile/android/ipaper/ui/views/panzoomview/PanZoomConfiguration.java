package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;

import be.pellatix.red.mobile.android.ipaper.util.DeviceUtil;

/**
 * Holds the two shared presets. maxZoomLevel is the only mutable field, so standardizeMaxZoomLevel
 * on a preset changes it for every user of that preset.
 */
public final class PanZoomConfiguration {
    public static final PanZoomConfiguration PAN_ZOOM;
    public static final PanZoomConfiguration PAN_ONLY;

    private static final float DEFAULT_MAX_ZOOM_LEVEL = 5f;
    private static final float DEFAULT_XDPI = 168.89351f;
    
    private final int numTilesX;
    private final int numTilesY;
    private final boolean allowZooming;
    private float maxZoomLevel;
    private final float sharpenAtZoomLevel;
    private final float sharpenAtZoomLevelLowMemory;
    private final float doubleTapZoomLevel;
    private final InitialZoom initialZoom;
    private final int backgroundColor;
    private final float zoomoutToParentFactor;
    private final float elasticity;

    static {
        // PAN_ZOOM uses 10×20 tiles with zooming allowed. It sharpens from 1.5 (2.5 on low-memory
        // devices), double-tap zooms to 3.25, the whole image fits, and the background is black.
        PAN_ZOOM = new PanZoomConfiguration(10, 20, true,
				DEFAULT_MAX_ZOOM_LEVEL, 1.5f, 2.5f, 3.25f, InitialZoom.FIT_IMAGE,
                Color.BLACK, 1.80f, 100f);

        // PAN_ONLY uses 1×10 tiles with zooming disabled. It sharpens from 1.0, fits the image
        // width, and has a white background.
        PAN_ONLY = new PanZoomConfiguration(1, 10, false,
                4.0f, 1.0f, 1.0f, 4.0f, InitialZoom.FIT_IMAGE_WIDTH,
                Color.WHITE, 1.1f, 6f);
    }
    
    /**
     * This enum determines how the image is initially placed.
     */
    public static enum InitialZoom  {
        FIT_IMAGE_WIDTH, FIT_IMAGE_HEIGHT, FIT_IMAGE;
    }

    /**
     * Constructs a new PanZoomConfiguration object.
     *
     * @param numTilesX            number of tiles along the x-axis
     * @param numTilesY            number of tiles along the y-axis
     * @param allowZooming         indicates whether or not zooming is allowed.
     * @param maxZoomLevel         the max zoom level
     * @param sharpenAtZoomLevel   zoom level at which the sharpened images should be used
     * @param sharpenAtZoomLevelLowMemory zoom level at which the sharpened images should be used on low memory devices
     * @param doubleTapZoomLevel   the zoom level when double tapping
     * @param initialZoom          Determines how the image is initially placed.
     * @param backgroundColor      Color that will be used as the background
     * @param zoomoutToParentFactor Factor to tell how much a parent item must be visible to go to that parent item when swiping (instead of scrolling at the limit)
     * @param elasticity           the elasticity
     */
    public PanZoomConfiguration(int numTilesX, int numTilesY, boolean allowZooming, float maxZoomLevel,
                                 float sharpenAtZoomLevel, float sharpenAtZoomLevelLowMemory, float doubleTapZoomLevel, InitialZoom initialZoom,
                                 int backgroundColor, float zoomoutToParentFactor, float elasticity) {

        this.numTilesX = numTilesX;
        this.numTilesY = numTilesY;
        this.allowZooming = allowZooming;
        this.maxZoomLevel = maxZoomLevel;
        this.sharpenAtZoomLevel = sharpenAtZoomLevel;
        this.sharpenAtZoomLevelLowMemory = sharpenAtZoomLevelLowMemory;
        this.doubleTapZoomLevel = doubleTapZoomLevel;
        this.initialZoom = initialZoom;
        this.backgroundColor = backgroundColor;
        this.zoomoutToParentFactor = zoomoutToParentFactor;
        this.elasticity = elasticity;
    }

    public void standardizeMaxZoomLevel(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Scales by screen density relative to DEFAULT_XDPI, so xdpi 337.8 gives about 10. It
        // always starts from DEFAULT_MAX_ZOOM_LEVEL rather than the constructor value, so
        // PAN_ONLY's 4.0 is replaced too. Repeated calls do not compound.
        maxZoomLevel = DEFAULT_MAX_ZOOM_LEVEL * displayMetrics.xdpi/ DEFAULT_XDPI;
    }

    public int getNumTilesX() {
        return numTilesX;
    }

    public int getNumTilesY() {
        return numTilesY;
    }

    public boolean isAllowZooming() {
        return allowZooming;
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public float getSharpenAtZoomLevel() {
    	// Chosen on each call, so low-memory devices get the later sharpening threshold.
    	return DeviceUtil.isLowMemoryDevice() ? sharpenAtZoomLevelLowMemory : sharpenAtZoomLevel;
    }
    
    public float getDoubleTapZoomLevel() {
        return doubleTapZoomLevel;
    }

    public InitialZoom getInitialZoom() {
        return initialZoom;
    }

	public float getZoomoutToParentFactor() {
		return zoomoutToParentFactor;
	}

    public float getElasticity() {
        return elasticity;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}

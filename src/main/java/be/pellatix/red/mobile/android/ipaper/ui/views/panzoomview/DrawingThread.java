/*
 * Background render loop for a tiled pan/zoom surface. Each cycle it draws only if the shared
 * PanZoomState is marked altered, high-resolution tiles are still pending, or the no-detail icon
 * is animating; otherwise it sleeps. A frame snapshots the state, asks TilesManager for the
 * visible tile range (recycling tiles out of view), draws each tile at its scaled offset, then
 * clears the altered flag only if the state did not change during the frame. start() must set
 * running before the loop begins, and pause() clears it to end the loop.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.tile.Tile;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.tile.TilesManager;
import be.pellatix.red.mobile.android.ipaper.util.ThreadUtil;

import mobi.zennotix.android.common.utils.Log;

public class DrawingThread extends Thread {

    private static final String TAG = "DrawingThread";
    /**
     * Serves as both the idle poll interval and the minimum frame length in ms. For example, a
     * frame that took 12 ms sleeps another 18.
     */
    private static final int SLEEP_TIME = 30;
    
    /**
     * Volatile because pause() writes it from another thread while run() reads it on each
     * iteration.
     */
    private volatile boolean running;

    private final int width;
    private final int height;
    private final SurfaceHolder surfaceHolder;
    private final TilesManager tilesManager;
    /**
     * Shared with whoever scrolls and zooms the view. It is copied at the start of each frame, and
     * its altered flag is reset after posting.
     */
    private final PanZoomState lockPosition;
    private final float sharpenAtZoomLevel;
    private final int backgroundColor;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * The inclusive tile index range of the last frame (left/right are columns, top/bottom are
     * rows). It is handed back to TilesManager so tiles that left the view can be recycled.
     */
    private Rect previousRegion;
    
    /**
     * The base scale constant below which no sharpened pictures will be used at all.
     */
    private final float baseZoomScale;

    /**
     * Applies only when baseZoomScale already reaches the sharpen level; detail tiles then start
     * 0.3 above the base scale.
     */
    private final static float EXTRA_SCALE_TRESHOLD = 0.3f;
    
    /**
     * Constructs a new DrawingThread object
     *
     * @param width               the canvas width
     * @param height              the canvas height
     * @param surfaceHolder       the surface holder
     * @param tilesManager        the tiles manager
     * @param lockPosition        the lock position
     * @param sharpenAtZoomLevel  the sharpen zoom level scale constant
     * @param backgroundColor     the background color
     * @param baseZoomScale       the base zoom scale
     * @param bitmap              the "no detail" icon
     */
    public DrawingThread(int width, int height, SurfaceHolder surfaceHolder, TilesManager tilesManager,
                         PanZoomState lockPosition, float sharpenAtZoomLevel, int backgroundColor, float baseZoomScale, Bitmap bitmap) {
        this.surfaceHolder = surfaceHolder;
        this.tilesManager = tilesManager;
        this.lockPosition = lockPosition;
        this.width = width;
        this.height = height;
        this.sharpenAtZoomLevel = sharpenAtZoomLevel;
        this.backgroundColor = backgroundColor;
        this.baseZoomScale = baseZoomScale;
        this.noDetailIcon = bitmap;
    }

    /**
     * Starts true so the first loop iteration draws even if the state was never altered.
     */
    private boolean hasPendingHighresTiles = true;
    
    /**
     * Run method
     */
    @Override
    public void run() {

        while (running) {
        	// The thread idles when nothing has moved, no detail tile failed last frame, and no
        	// icon fade is running.
        	if (!lockPosition.isAltered() && !hasPendingHighresTiles && !showNoDetailIcon) {
        		ThreadUtil.sleepSilently(SLEEP_TIME);
        		continue;
        	} 
        	long frameStartTime = System.currentTimeMillis(); 
            if (surfaceHolder.getSurface().isValid()) {
                if (tilesManager.isPagesLoaded()) {
                    drawVisibleTiles();
                } else  {
                    Log.w(TAG, "Drawing page - Page not loaded");
                }
            } else  {
                Log.w(TAG, "Drawing page - Surface not valid");
            }
            // The frame is padded to SLEEP_TIME, which caps drawing at roughly 33 frames per
            // second.
            long timeElapsed = System.currentTimeMillis() - frameStartTime;
            if (timeElapsed < SLEEP_TIME) {
            	ThreadUtil.sleepSilently(SLEEP_TIME - timeElapsed);
            }
        }
    }

    @Override
    public synchronized void start() {
        // Set before super.start() so the new thread does not see false and leave the loop
        // immediately.
        running = true;
        super.start();
    }

    /**
     * Pauses the thread.
     */
    public void pause() {
        // Cleared before interrupting, so the loop ends at its next check of running; a
        // SecurityException from interrupt() is ignored.
        running = false;
        try {
            interrupt();
        } catch (SecurityException e) {
        }
    }

    private final Rect tmpDestRect = new Rect();
    
    /**
     * Draws the visible tiles.
     */
    private void drawVisibleTiles() {
    	// Snapshot so every tile in this frame uses one consistent scroll and zoom, even if the
    	// live state changes mid-frame.
    	final PanZoomState fixedState = lockPosition.copy();
    	previousRegion = tilesManager.getVisibleRegionAndRecycleInvisible(width, height, fixedState.getScrollX(), fixedState.getScrollY(), fixedState.getZoomScale(), previousRegion);
    	final boolean detail = isDetailZoomLevel(fixedState.getZoomScale());
        Canvas canvas = null;
        try {
            // When lockCanvas returns null the frame is skipped, and because the finally block
            // requires a canvas, the altered flag is left untouched, so the next loop tries again.
            canvas = surfaceHolder.lockCanvas(null);
            if (canvas == null) {
                return;
            }
            canvas.drawColor(backgroundColor);
            // Reset before drawing; any detail tile that fails to draw sets it again, so the loop
            // keeps redrawing until all high-res tiles succeed.
            hasPendingHighresTiles = false;
            //look from left-top to right-bottom
            float totalOffsetX = tilesManager.getXOffsetForTileIndex(previousRegion.left) * fixedState.getZoomScale();
            for (int i=previousRegion.left;i<=previousRegion.right;i++) {
            	// The column width comes from the tile in row 0 and is used to advance the x
            	// offset for the whole column i.
            	float scaledTileWidth = tilesManager.get(i,0).getWidth() * fixedState.getZoomScale();
            	float totalOffsetY = tilesManager.getYOffsetForTileIndex(previousRegion.top) * fixedState.getZoomScale();
	            for (int j=previousRegion.top;j<=previousRegion.bottom;j++) {
	                final Tile tile = tilesManager.get(i,j);
	            	float scaledTileHeight = tile.getHeight() * fixedState.getZoomScale();
	                // Left/top are floored and right/bottom ceiled so neighbouring tiles overlap
	                // rather than leave a gap. For example, x 100.4 with width 50.3 gives
	                // 100..151, and the next tile starts at floor(150.7)=150.
	                tmpDestRect.left = (int)Math.floor(totalOffsetX - fixedState.getScrollX());
	                tmpDestRect.top = (int)Math.floor(totalOffsetY - fixedState.getScrollY());
	                tmpDestRect.right = (int)Math.ceil(totalOffsetX - fixedState.getScrollX() + scaledTileWidth);
	                tmpDestRect.bottom = (int)Math.ceil(totalOffsetY - fixedState.getScrollY() + scaledTileHeight);
	                boolean failed = !tile.drawBitmap(canvas, tmpDestRect, detail, paint);
	                // Failures at non-detail zoom are not counted, so they never keep the loop
	                // busy.
	                if (detail) {
	                	hasPendingHighresTiles = hasPendingHighresTiles || failed;
	                }
	                totalOffsetY += scaledTileHeight;
	            }
	            totalOffsetX += scaledTileWidth;
            }
            // Drawn last so the icon sits on top of the tiles.
            if (showNoDetailIcon) {
            	drawNoDetailIcon(canvas);
            }
        } finally {
            if (canvas != null) {
            	try {
            		surfaceHolder.unlockCanvasAndPost(canvas);
            	} catch (Throwable t) {
            		// Ignore
            	}
            	// If the live state moved while this frame was drawn, altered stays true and
            	// another frame follows; otherwise it is cleared.
            	lockPosition.setAltered(!lockPosition.equals(fixedState));
            }
        }
    }

    private static final int FADE_DURATION_MS = 210;
    private static final int MAX_ALPHA = 255;
    private static final int HIDE_NO_DETAIL_ICON_IN_MS = 2100;
    
    /**
     * Draws the little icon that appears when the quality can't be improved anymore.
     */
	private void drawNoDetailIcon(Canvas canvas) {
    	// Alpha timeline in ms: fade in over 0–210, fully opaque until 2310, fade out until 2520,
    	// then 0.
    	final long timePassed = System.currentTimeMillis() - showNoDetailIconStartTime;
    	canvas.drawBitmap(noDetailIcon, noDetailIconX, noDetailIconY, alphaPaint);
    	// Tests the alpha set on the previous frame, so the icon is dropped only on the frame
    	// after the fade reached 0.
    	if (alphaPaint.getAlpha() == 0) {
    		showNoDetailIcon = false;
    	} else if (timePassed <= FADE_DURATION_MS) {
    		// Fade in, for example at 105 ms: 105/210*255 = 127.
    		int alpha = (int) ((((float)timePassed) / FADE_DURATION_MS) * MAX_ALPHA);
    		alphaPaint.setAlpha(alpha);
    	} else if (timePassed > FADE_DURATION_MS + HIDE_NO_DETAIL_ICON_IN_MS) {
    		if (timePassed > FADE_DURATION_MS + HIDE_NO_DETAIL_ICON_IN_MS + FADE_DURATION_MS) {
    			alphaPaint.setAlpha(0);
    		} else {
    			long timePassedSinceFadeout = timePassed - FADE_DURATION_MS - HIDE_NO_DETAIL_ICON_IN_MS;
    			int alpha = (int) ((((float)timePassedSinceFadeout) / FADE_DURATION_MS) * MAX_ALPHA);
        		// Fade out, for example at 2415 ms: 105 ms into the fade-out gives 255-127 = 128.
        		alphaPaint.setAlpha(MAX_ALPHA - alpha);
    		}
    	} else {
    		alphaPaint.setAlpha(MAX_ALPHA);
    	}
    }
    
    /**
     * Tells whether tiles are drawn from the high res region decoder at this zoom level.
     *
     * @param zoomLevel the zoom level
     * @return true to draw the detailed tiles
     */
    private boolean isDetailZoomLevel(float zoomLevel) {
    	// For example, base 2.0 with sharpen 1.5 gives detail at zoom 2.3 or more; base 1.0 with
    	// sharpen 1.5 gives detail at 1.5 or more.
    	if (baseZoomScale >= sharpenAtZoomLevel) {
    		return zoomLevel >= (baseZoomScale + EXTRA_SCALE_TRESHOLD);
    	} else {
    		return zoomLevel >= sharpenAtZoomLevel;
    	}
    }
    
    // ////////////////////////////////////////////
    // The "No detail" icon mechanism
    // ////////////////////////////////////////////

    /**
     * The "No Detail Available Icon" paint instance to set the alpha for
     */
    private Paint alphaPaint = new Paint();
    	    
    /**
     * A drawable that only has to be loaded once.
     */
    private Bitmap noDetailIcon;
    /**
     * Cleared by drawNoDetailIcon once the alpha reaches 0; while true it keeps the loop from
     * idling.
     */
    private boolean showNoDetailIcon;
    private long showNoDetailIconStartTime;
    private float noDetailIconX;
	private float noDetailIconY;

    /**
     * Restarts the fade timeline. The alpha starts at 1 because drawNoDetailIcon ends the icon as
     * soon as it sees alpha 0, which would happen on the very first frame.
     */
    public void setShowNoDetailIcon(boolean show) {
    	showNoDetailIcon = show;
    	if (show) {
    		alphaPaint.setAlpha(1); // Doesn't work when zero;
    		showNoDetailIconStartTime = System.currentTimeMillis();
    	}
	}
    
    /**
     * Top-left canvas coordinates passed straight to drawBitmap.
     */
    public void setNoDetailIconPosition(float noDetailIconX, float noDetailIconY) {
    	this.noDetailIconX = noDetailIconX;
    	this.noDetailIconY = noDetailIconY;
    }
    
}

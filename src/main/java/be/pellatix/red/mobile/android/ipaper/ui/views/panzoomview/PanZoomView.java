/*
 * A SurfaceView that shows one or two page images through a TilesManager and lets the user pan,
 * pinch-zoom and double-tap-zoom. Zoom scale, scroll offsets and edge flags live in one
 * PanZoomState, lockPosition, which is also handed to each DrawingThread. surfaceChanged stores
 * the size, restarts the drawing thread on a shared single-thread executor, and installs a touch
 * listener that sends multi-finger moves to performZooming and every event to a GestureDetector.
 * setConfiguration must run before setImages and before the surface resumes, because it creates
 * the TilesManager; setImages derives baseZoomScale from the loaded pages and retries on a
 * scheduled worker while that scale stays zero. Every offset change goes through the overridden
 * scrollTo, which clamps or centres offsets and records the edge flags read by
 * getAllowedDirectionToScroll.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.PanZoomConfiguration.InitialZoom;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.receiver.ArticleClickHandler;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.receiver.ZoomHandler;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.tile.TilesManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mobi.zennotix.android.common.utils.Log;

/**
 * PanZoomView is a widget for zooming a page image, which might have a higher resolution than the screen.
 *
 * Works similar to a mapview: users are able to zoom into the page image. For performance reasons,
 * individual tiles of the image are loaded and the resolution of the tiles depends on the current zoom level.
 *
 */
public final class PanZoomView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "PanZoomView";
    /**
     * Retries happen while attemptNr is at most this value, so setImages runs at most six times:
     * the first call plus five scheduled retries.
     */
    private static final int MAX_NR_OF_ATTEMPTS = 5;
    /**
     * Static, so all instances share one thread; pause/resume and pause-on-destroy tasks run off
     * the UI thread in submission order.
     */
    private static Executor generalLoader = Executors.newSingleThreadExecutor();
    /**
     * Pixel tolerance used by constrainX to treat the scaled image width as equal to the view
     * width.
     */
    private static final double EPSILON = 0.1;
    private PanZoomConfiguration configuration;
    /**
     * Scale at which the pages fit the view per InitialZoom; a value of zero after loading is what
     * triggers a retry.
     */
    private float baseZoomScale;
    /**
     * Finger distance of the previous pinch sample; zero means there is no previous sample, so the
     * next move only records a distance.
     */
    private float distPre;
    private ArticleClickHandler articleClickHandler;
    /**
     * Set once a zoom-in has been reported, so the ZoomHandler hears it once per excursion above
     * base.
     */
    private boolean zoomInTriggered;
    private ZoomHandler zoomHandler;
    private Bitmap noDetailIcon;
    private SurfaceHolder holder;

    private Context context; //needed for the gesture detector
    private GestureDetector mGestureDetector;

    private TilesManager tilesManager;
    private final PanZoomState lockPosition = new PanZoomState();
    private int width;
    private int height;
    private boolean valid;

    private DrawingThread thread;
    /**
     * FALSE means no zoom-out is armed and pinching below base is damped with a higher floor;
     * READY means a zoom-out may be reported on release; TRUE means it was reported and the snap
     * back to base is deferred.
     */
    private ExtendedBoolean zoomOutTriggered = ExtendedBoolean.FALSE;
    /**
     * Runs load retries and deferred elastic resets; cleanup shuts it down and nulls it, and
     * createWorkerIfNeeded rebuilds it.
     */
    private ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    public PanZoomView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public PanZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    /**
     * An IllegalArgumentException from the tiles manager is swallowed and leaves the result false.
     */
    public boolean isInvalid() {
        boolean invalid = false;
        try{
            invalid = tilesManager.getTotalWidth() == 0 || tilesManager.getTotalHeight() == 0;
        }catch (IllegalArgumentException e) {
        }
        return invalid;
    }
    /**
     * Exact float comparison, so any scale off base, including an elastic scale below base, counts
     * as zoomed in.
     */
    public boolean isZoomedIn() {
        return lockPosition.getZoomScale() != baseZoomScale;
    }

    /**
     * Stored offsets are re-clamped against the current size first; a new DrawingThread is then
     * built with baseZoomScale and configuration values as they are at this moment.
     */
    public void onResumeMySurfaceView() {
        if(valid) {
            scrollTo(lockPosition.getScrollX(), lockPosition.getScrollY());

            thread = new DrawingThread(width, height, holder, tilesManager, lockPosition, configuration.getSharpenAtZoomLevel(), configuration.getBackgroundColor(), baseZoomScale, noDetailIcon);
            thread.start();
        }
    }

    /**
     * The paused thread is left referenced; a later resume replaces it with a new instance.
     */
    public void onPauseMySurfaceView() {
        if (thread != null) {
            thread.pause();
        }
        recycleTilesManager();
    }

    /**
     * shutdownNow cancels pending retries and deferred resets.
     */
    public void cleanup() {
        if(worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        recycleTilesManager();
    }

    private void recycleTilesManager() {
        if(tilesManager != null) {
            tilesManager.recycleAll();
        }
    }



    private void sharedConstructing(Context context) {
        setClickable(true);
        setWillNotDraw(false); // needed for onDraw canvas

        holder = getHolder();
        holder.addCallback(this);

        // Passed to every DrawingThread and placed at the tap point by handleSingleTap.
        noDetailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_forbidden);
        this.context = context;
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int width, int height) {
        // Holder and size are stored before the restart is queued, so the new thread gets the new
        // values.
        holder = surfaceHolder;
        this.width = width;
        this.height = height;
        valid = width > 0 && height > 0;

        // Pause then resume on the shared loader, so this restart is ordered after any pause
        // queued by surfaceDestroyed.
        generalLoader.execute(new Runnable() {
            @Override
            public void run() {
                onPauseMySurfaceView();
                onResumeMySurfaceView();
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Moves with two or more pointers pinch-zoom when allowed; single-finger drags
                // reach onScroll through the detector.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    if (event.getPointerCount() > 1 && configuration.isAllowZooming()) {
                        performZooming(event);
                    }
                } else if(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_UP) {
                    //a pointer is released
                    if (event.getPointerCount() == 2) {
                        // Cleared so the next pinch starts from a fresh sample instead of an old
                        // finger distance.
                        distPre = 0f;
                        // A pinch ending within 0.1% of base arms the zoom-out; with base 0.5 the
                        // limit is 0.5005.
                        if (lockPosition.getZoomScale() < baseZoomScale * 1.001) {
                            zoomOutTriggered = ExtendedBoolean.READY;
                        } else {
                            zoomOutTriggered = ExtendedBoolean.FALSE;
                        }
                        // The pointer count still includes the finger being lifted, so two means a
                        // pinch finger is leaving and one means the last finger.
                        singlePointerUp();
                    } else if (event.getPointerCount() == 1) {
                        singlePointerUp();
                    }
                }

                // Every event also feeds the gesture detector, whose result becomes the listener's
                // result.
                return mGestureDetector.onTouchEvent(event);
            }

            // The trigger level lies one fifth of the way from elasticThreshold up to base: base
            // 0.5 with factor 2 gives threshold 0.25 and trigger 0.30. Below it while READY, the
            // handler is told once and the state moves to TRUE.
            private void singlePointerUp() {
                final float elasticThreshold = baseZoomScale / configuration.getZoomoutToParentFactor();
                if (lockPosition.getZoomScale() < (baseZoomScale - elasticThreshold) / 5 + elasticThreshold) {
                    if(zoomOutTriggered == ExtendedBoolean.READY) {
                        if(zoomHandler != null) {
                            zoomHandler.zoomOutTriggered();
                        }
                        zoomOutTriggered = ExtendedBoolean.TRUE;
                    }
                }
                resetPositionIfElastic();

            }
        });
    }

    /**
     * Does nothing at or above base; the zoomInTriggered check runs whether the reset is immediate
     * or deferred.
     */
    public void resetPositionIfElastic() {
        if (lockPosition.getZoomScale() < baseZoomScale) {
            // Once the zoom-out has been reported, the snap back to base is deferred to the
            // worker. The scheduled task sets READY before it calls this again, so it resets.
            if (zoomOutTriggered == ExtendedBoolean.TRUE) {
                createWorkerIfNeeded();
                worker.schedule(new Runnable() {
                    @Override
                    public void run() {
                        zoomOutTriggered = ExtendedBoolean.READY;
                        resetPositionIfElastic();
                    }
                }, 500, TimeUnit.MILLISECONDS);
            } else {
                // Immediate reset: back to base scale, then scrollTo re-clamps the offsets from
                // the origin.
                zoomOutTriggered = ExtendedBoolean.READY;
                lockPosition.setZoomScale(baseZoomScale);
                scrollTo(0, 0);
            }
            if (zoomInTriggered) {
                zoomInTriggered = false;

                if(zoomHandler != null) {
                    zoomHandler.zoomBaseLevelTriggered();
                }
            }
        }
    }

    /**
     * Uses only the first two pointers; the first sample of a pinch only sets distPre.
     */
    private void performZooming(MotionEvent event) {
        float xCur = event.getX(0);
        float yCur = event.getY(0);
        float xSec = event.getX(1);
        float ySec =  event.getY(1);

        //pinch zoom
        float distCur = (float) Math.sqrt(Math.pow(xSec - xCur, 2) + Math.pow(ySec- yCur, 2));

        if (distPre != 0.0f && distCur != 0.0f) {
            // Lowest scale any pinch can reach, as a fraction of base.
            final float elasticThreshold = baseZoomScale / configuration.getZoomoutToParentFactor();

            float factor = calcFactor(distCur, elasticThreshold);

            /* the zoom scale can't be set too high neither too low:
             * it is bounded by the max zoom level and by the elastic threshold.
             */
            float newZoomScale = lockPosition.getZoomScale() * factor;
            // While FALSE the floor is midway between base and threshold: base 0.5 and threshold
            // 0.25 give 0.375; otherwise it is 0.25.
            float minZoomScale = (zoomOutTriggered == ExtendedBoolean.FALSE)
                    ? (baseZoomScale + elasticThreshold) / 2
                    : elasticThreshold;

            // Out-of-range steps are dropped, not clamped, yet distPre below still updates.
            if(newZoomScale <= configuration.getMaxZoomLevel() && newZoomScale >= minZoomScale) {
                lockPosition.setZoomScale(newZoomScale);

                scrollTo(
                        calculateScrollPoint(lockPosition.getScrollX(), factor, xCur, xSec),
                        calculateScrollPoint(lockPosition.getScrollY(), factor, yCur, ySec));

                // Only steps that were applied can report a zoom-in.
                handleZoomTriggers(newZoomScale);
            }
        }
        distPre = distCur;
    }

    /**
     * Keeps the content under the pinch midpoint fixed: scroll 100, factor 1.1, fingers at 200 and
     * 400 give 110 + 0.1 × 300 = 140, and (140+300)/1.1 equals the earlier 100+300.
     */
    private static int calculateScrollPoint(int scrollPoint, float factor, float cur, float sec) {
        return (int)(scrollPoint * factor + ((factor - 1) * (cur + sec) / 2));
    }

    /**
     * Per-move ratio is clamped to [0.9, 1.1]. Between 0.9 and 1, below base and FALSE, the shrink
     * is scaled by the distance above threshold and divided by elasticity: scale 0.375, base 0.5,
     * threshold 0.25, raw 0.95, elasticity 2 gives 1 − 0.5 × 0.05 / 2 = 0.9875.
     */
    private float calcFactor(float distCur, final float elasticThreshold) {
        float factor = distCur / distPre;

        if (factor < 0.9f) {
            factor = 0.9f;
        } else if (factor > 1.1f) {
            factor = 1.1f;
        } else if (factor < 1.0f) {
            if (lockPosition.getZoomScale() < baseZoomScale && zoomOutTriggered == ExtendedBoolean.FALSE) {
                factor = 1.0f + ((lockPosition.getZoomScale() - elasticThreshold) / (baseZoomScale - elasticThreshold)) * (factor - 1.0f) / configuration.getElasticity();
            }
        }

        return factor;
    }

    /**
     * Above base, any armed zoom-out is cleared and the zoom-in is reported once, with whether all
     * high-res tiles are loaded.
     */
    private void handleZoomTriggers(float zoomScale) {
        if (zoomScale > baseZoomScale) {
            zoomOutTriggered = ExtendedBoolean.FALSE;
            if(!zoomInTriggered) {
                if(zoomHandler != null) {
                    zoomHandler.zoomInTriggered(tilesManager.isAllHighresLoaded());
                }
                zoomInTriggered = true;
            }
        }
    }

    public boolean isAllHighresLoaded() {
        return tilesManager.isAllHighresLoaded();
    }

    public boolean highresLoaded(boolean leftPage) {
        return leftPage ? tilesManager.leftPageHighresLoaded() : tilesManager.rightPageHighresLoaded();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Queued on the shared loader behind any pending restart.
        generalLoader.execute(new Runnable() {

            @Override
            public void run() {
                onPauseMySurfaceView();
            }
        });
    }

    /**
     * Resets scale and offsets without notifying the handler and leaves zoomOutTriggered
     * unchanged.
     */
    public void zoomOut() {
        lockPosition.setZoomScale(baseZoomScale);
        zoomInTriggered = false;
        scrollTo(0,0);
    }

    public void setConfiguration(PanZoomConfiguration configuration) {
        this.configuration = configuration;
        // A new TilesManager is built on each call, with the tile grid from the configuration.
        tilesManager = new TilesManager(configuration.getNumTilesX(), configuration.getNumTilesY());
    }

    /**
     * No effect before the first resume has created a thread.
     */
    public void setShowNoDetailIcon(boolean showNoDetailIcon) {
        if(thread != null) {
            thread.setShowNoDetailIcon(showNoDetailIcon);
        }
    }

    /**
     * Needs a started drawing thread whenever a click handler is set. The tap is turned into
     * fractions of the whole scaled spread: x 100, scrollX 300, total width 2000, zoom 0.5 give
     * 400 / 1000 = 0.4.
     */
    public void handleSingleTap(MotionEvent e) {
        if(articleClickHandler != null) {
            float noDetailIconX = getNoDetailIconPosition(e.getX(), noDetailIcon.getWidth(), getWidth());
            float noDetailIconY = getNoDetailIconPosition(e.getY(), noDetailIcon.getHeight(), getHeight());
            thread.setNoDetailIconPosition(noDetailIconX, noDetailIconY);

            final float tapX = (e.getX() + lockPosition.getScrollX()) / (tilesManager.getTotalWidth() * lockPosition.getZoomScale());
            final float tapY = (e.getY() + lockPosition.getScrollY()) / (tilesManager.getTotalHeight() * lockPosition.getZoomScale());

            articleClickHandler.articleClicked(tapX, tapY);
        }
    }

    /**
     * Centres the icon on the tap and keeps it inside the view: tap 10 with a 48-pixel icon gives
     * 0; tap 1070 in a 1080-wide view gives 1046, capped to 1032.
     */
    private float getNoDetailIconPosition(float position, int iconSize, int viewSize) {
        float newPosition = position - iconSize / 2;
        if (newPosition < 0) {
            newPosition = 0;
        }
        else if (newPosition > viewSize - iconSize) {
            newPosition = viewSize - iconSize;
        }

        return newPosition;
    }

    public void setImages(String leftPagePreview, String rightPagePreview, boolean highresOnly) {
        setImages(leftPagePreview, rightPagePreview, highresOnly, 1);
    }

    /**
     * Any failure while loading or computing the scale is logged and swallowed; the retry decision
     * depends only on baseZoomScale.
     */
    private void setImages(String leftPagePreview, String rightPagePreview, boolean highresOnly, int attemptNr) {

        try{
            tilesManager.loadPages(leftPagePreview, rightPagePreview, highresOnly, context);
            calculateBaseZoomScale(configuration.getInitialZoom());
        } catch(Throwable t) {
            Log.e(TAG, "Failed to load images", t);
        }

        retryIfFailedOrCenter(leftPagePreview, rightPagePreview, highresOnly, attemptNr);
    }

    /**
     * FIT_IMAGE fits the tighter side: a 2000×1400 image in a 1080×1920 view is wider in aspect,
     * so the scale is 1080 / 2000 = 0.54. A value matching no branch leaves baseZoomScale as it
     * was.
     */
    private void calculateBaseZoomScale(InitialZoom initialZoom) {
        if (initialZoom == InitialZoom.FIT_IMAGE) {
            float imageAspectRatio = tilesManager.getAspectRatio();
            float canvasAspectRatio = getAspectRatio();

            if (imageAspectRatio > canvasAspectRatio) {
                baseZoomScale = (float) getWidth() / (float)tilesManager.getTotalWidth();
            } else {
                baseZoomScale = (float) getHeight() / (float)tilesManager.getTotalHeight();
            }
        } else if (initialZoom == InitialZoom.FIT_IMAGE_WIDTH) {
            baseZoomScale = (float) getWidth() / (float)tilesManager.getTotalWidth();
        } else if (initialZoom == InitialZoom.FIT_IMAGE_HEIGHT) {
            baseZoomScale = (float) getHeight() / (float)tilesManager.getTotalHeight();
        }

        // With zooming disabled, the fit scale is capped at the maximum zoom level.
        if (!configuration.isAllowZooming()
                && baseZoomScale > configuration.getMaxZoomLevel()) {
            baseZoomScale = configuration.getMaxZoomLevel();
        }

        // Loading always ends at base scale with the zoom-out armed.
        lockPosition.setZoomScale(baseZoomScale);
        zoomOutTriggered = ExtendedBoolean.READY;
    }

    public void setHighRes(final String highResUrl, boolean leftPage) {
        if(leftPage) {
            tilesManager.setLeftPageRegionDecoder(highResUrl);
        } else {
            tilesManager.setRightPageRegionDecoder(highResUrl);
        }
    }

    /**
     * Each retry resets the tiles and runs 50 ms later on the worker. Otherwise scrollTo(0, 0)
     * lets scrollTo clamp or centre the new pages.
     */
    private void retryIfFailedOrCenter(final String leftPagePreview, final String rightPagePreview, final boolean highresOnly, final int attemptNr) {
        if (baseZoomScale == 0 && attemptNr <= MAX_NR_OF_ATTEMPTS) {
            /* something went wrong in setImages
             * => try again.
             */
            tilesManager.reset();
            createWorkerIfNeeded();
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    setImages(leftPagePreview, rightPagePreview, highresOnly, attemptNr + 1);
                }
            }, 50, TimeUnit.MILLISECONDS);
        } else {
            //done setting page
            scrollTo(0, 0);
        }
    }

    /**
     * Rebuilds the worker after cleanup has nulled it or after it was shut down.
     */
    private void createWorkerIfNeeded() {
        if(worker == null ||worker.isShutdown()) {
            worker = Executors.newSingleThreadScheduledExecutor();
        }
    }

    /**
     * Rounds to two decimals, so 0.5449 and 0.54 compare equal.
     */
    private float round(float d) {
        return Math.round(d * 100f) / 100f;
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {

            if (configuration.isAllowZooming()) {
                // At base, zooms to the double-tap level and keeps the tapped point fixed: scale
                // 0.5 to 1.0 with tap x 200 and scroll 0 gives 200 × 2 − 200 = 200. Otherwise it
                // returns to base and reports it.
                if (round(lockPosition.getZoomScale()) == round(baseZoomScale)) {
                    
                    float oldZoomScale = lockPosition.getZoomScale();
                    
                    lockPosition.setZoomScale(configuration.getDoubleTapZoomLevel());

                    scrollTo(
                            (int)((event.getX() + lockPosition.getScrollX()) * lockPosition.getZoomScale() / oldZoomScale   -  event.getX()),
                            (int)((event.getY() + lockPosition.getScrollY()) * lockPosition.getZoomScale() / oldZoomScale - event.getY())
                    );
                    handleZoomTriggers(lockPosition.getZoomScale());
                } else {
                    lockPosition.setZoomScale(baseZoomScale);
                    zoomOutTriggered = ExtendedBoolean.READY;
                    scrollTo(0, 0);
                    if(zoomHandler != null) {
                        zoomHandler.zoomBaseLevelTriggered();
                    }
                    zoomInTriggered = false;
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleSingleTap(e);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // One-finger drags add the drag distance to the stored offsets; other drags return
            // false and are left to the pinch code.
            if (pointerCountEquals(e1, 1) && pointerCountEquals(e2, 1)) {
                scrollTo((int)(lockPosition.getScrollX() + distanceX), (int)(lockPosition.getScrollY() + distanceY));
            } else {
                return false;
            }

            return true;
        }

        private boolean pointerCountEquals(MotionEvent e, int value) {
            return e != null && e.getPointerCount() == value;
        }
    }

    /**
     * Result of getAllowedDirectionToScroll, built from the edge flags.
     */
    public enum Direction {
        RIGHT, LEFT, BOTH, NONE
    }

    /**
     * Super is not called: only lockPosition changes, and the no-detail icon is hidden. An image
     * wider in aspect than the view is centred vertically when it fits and clamped horizontally;
     * otherwise it is centred horizontally with both edges set when it fits and clamped
     * vertically. Runtime exceptions are logged and leave the offsets unchanged.
     */
    @Override
    public void scrollTo(int scrollx, int scrolly) {
        try {
            if(tilesManager != null && lockPosition != null) {

                setShowNoDetailIcon(false);
                float imageWidth = tilesManager.getTotalWidth()*lockPosition.getZoomScale();
                float imageHeight = tilesManager.getTotalHeight()*lockPosition.getZoomScale();

                final float aspectRatio = tilesManager.getAspectRatio();

                if (aspectRatio > getAspectRatio()) {
                        if (imageHeight > height) {
                            scrolly = constrainY(scrolly, imageHeight, height);
                        } else {
                            // A negative offset centres a smaller image: height 1000 in a
                            // 1400-high view gives −200.
                            scrolly = (int) (imageHeight - height) / 2;
                        }
                    scrollx = constrainX(scrollx, imageWidth, width);
                }

                if (aspectRatio <= getAspectRatio()) {

                    if (imageWidth > width) {
                        scrollx = constrainX(scrollx, imageWidth, width);
                    } else {
                        scrollx = (int) (imageWidth - width) / 2;
                        lockPosition.leftEdge = true;
                        lockPosition.rightEdge = true;
                    }

                    scrolly = constrainY(scrolly, imageHeight, height);

                }

                lockPosition.setScrollX(scrollx);
                lockPosition.setScrollY(scrolly);
            }
        }catch(RuntimeException e) {
            Log.w(TAG, "Could not scrollTo [x: " + scrollx + ", y; " + scrolly + "]", e);
        }
    }

    /**
     * At or above base, clamps to [0, imageWidth − width] and sets the edge flags; a width within
     * EPSILON of the view marks both edges. Below base, during an elastic pinch, the image is
     * centred instead.
     */
    private int constrainX(int scrollx, float imageWidth, int width) {
        if (lockPosition.getZoomScale() >= baseZoomScale) {
            if (scrollx <= 0) {
                scrollx = 0;
                lockPosition.leftEdge = true;
                lockPosition.rightEdge = false;
            } else if (scrollx >= imageWidth - width) {
                scrollx = (int) imageWidth - width;
                lockPosition.rightEdge = true;
                lockPosition.leftEdge = false;
            } else {
                lockPosition.leftEdge = false;
                lockPosition.rightEdge = false;
            }

            if (imageWidth < width || equals(imageWidth, width, EPSILON)) {
                lockPosition.leftEdge = true;
                lockPosition.rightEdge = true;
            }

        } else {
            scrollx = (int) (imageWidth - width) / 2;
        }
        return scrollx;
    }

    private static boolean equals(float float1, float float2, double epsilon)
    {
        return Math.abs(float1 - float2) < epsilon;
    }

    /**
     * Same clamp-or-centre rule as constrainX, without edge flags.
     */
    private int constrainY(int scrolly, float max, int height) {
        if (lockPosition.getZoomScale() >= baseZoomScale) {
            if (scrolly < 0) {
                scrolly = 0;
            } else if (scrolly > max - height) {
                scrolly = (int) max - height;
            }
        } else {
            scrolly = (int) (max - height) / 2;
        }
        return scrolly;
    }

    /**
     * Uses the view's laid-out size, while scrollTo clamps against the width and height from
     * surfaceChanged.
     */
    private float getAspectRatio() {
        return (float) getWidth() / (float)getHeight();
    }

    public void setArticleClickHandler(ArticleClickHandler articleClickHandler) {
        this.articleClickHandler = articleClickHandler;
    }

    public void setZoomHandler(ZoomHandler zoomHandler) {
        this.zoomHandler = zoomHandler;
    }

    public Direction getAllowedDirectionToScroll() {
        // BOTH when both edge flags are set, otherwise LEFT, RIGHT or NONE by whichever flag is
        // set.
        return lockPosition.leftEdge && lockPosition.rightEdge ? Direction.BOTH : lockPosition.leftEdge ? Direction.LEFT : lockPosition.rightEdge ? Direction.RIGHT : Direction.NONE;
    }
}

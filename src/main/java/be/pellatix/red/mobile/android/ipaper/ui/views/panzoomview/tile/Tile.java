package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import mobi.zennotix.android.common.utils.Log;

/**
 * A tile represents a part of a bitmap.
 * 
 * <p>
 * A tile will load the associated region from either the cached preview bitmap, or if available, from the high res
 * region decoder.
 * </p>
 * 
 * <p>
 * When necessary, a tile can be recycled. The cached bitmap will be recycled, or a pending decode cancelled.
 * </p>
 * 
 */
public final class Tile {

    private static final String TAG = "Tile";

    private final Point regionDecoderDimensions = new Point(0, 0);

    private final Bitmap previewBitmap;

    private final Rect sourceRect;

    private final Object cachedBitmapLock = new Object();

    private final BitmapRegionDecoderHolder regionDecoderHolder;

    private final TileWorker worker = new TileWorker();

    private final ExecutorService bitmapLoader;

    private final int width;

    private final int height;

    private Bitmap cachedBitmap;

    /**
     * Width and height are in preview bitmap pixels, taken from sourceRect.
     */
    public Tile(final BitmapRegionDecoderHolder regionDecoderHolder, final Bitmap previewBitmap, final Rect sourceRect,
                final ExecutorService executorService) {
        this.regionDecoderHolder = regionDecoderHolder;
        this.previewBitmap = previewBitmap;
        this.sourceRect = sourceRect;
        this.bitmapLoader = executorService;

        this.width = sourceRect.right - sourceRect.left;
        this.height = sourceRect.bottom - sourceRect.top;
    }

    /**
     * Returns false only when high res was asked for and no decoded region exists yet; the preview
     * is drawn instead and a decode is queued. Returns true even if the preview is recycled and
     * nothing was drawn.
     */
    public boolean drawBitmap(final Canvas canvas, final Rect destRect, final boolean highres, final Paint paint) {
        if (highres) {
            synchronized (cachedBitmapLock) {
                final Bitmap regionBitmap = getBitmap();
                if (regionBitmap != null) {
                    // The whole decoded region is the source, scaled into destRect, because it is
                    // larger than sourceRect at full resolution.
                    final Rect regionSourceRect = new Rect(0, 0, regionBitmap.getWidth(), regionBitmap.getHeight());
                    canvas.drawBitmap(regionBitmap, regionSourceRect, destRect, paint);
                } else {
                    drawPreview(canvas, destRect, paint);
                    return false;
                }
            }
        } else {
            drawPreview(canvas, destRect, paint);
        }
        return true;
    }

    /**
     * Returns the cached region or null. On null it submits at most one background decode per
     * tile, so the caller must redraw later to see it. Nothing is submitted while the decoder is
     * null.
     */
    private Bitmap getBitmap() {
        synchronized (cachedBitmapLock) {
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                return cachedBitmap;
            }
        }
        synchronized (worker) {
            if (regionDecoderHolder.bitmapRegionDecoder != null) {
                if (worker.runningTaskFuture == null) { // stop multiple threads from loading the same region
                    worker.runningTaskFuture = bitmapLoader.submit(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                final BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inPurgeable = true; // use the same set of options for easy cancelling

                                // Published under the worker lock so cancel() can call
                                // requestCancelDecode on the same Options object. A task that
                                // cancel() has interrupted already does not decode.
                                synchronized (worker) {
                                    if (Thread.currentThread().isInterrupted()) {
                                        return;
                                    }
                                    worker.options = opts;
                                }

                                // Decoded without holding the lock, so drawBitmap and recycle
                                // need not wait for it.
                                final Bitmap regionBitmap = regionDecoderHolder.bitmapRegionDecoder.decodeRegion(getRectForSampleLevel(), opts);

                                // Reached only when decoding did not throw; after a failure the
                                // future stays set, so no new decode is submitted until cancel()
                                // clears it. A task that cancel() interrupted meanwhile keeps
                                // neither its region nor a newer task's future.
                                synchronized (cachedBitmapLock) {
                                    synchronized (worker) {
                                        if (!Thread.currentThread().isInterrupted()) {
                                            cachedBitmap = regionBitmap;
                                            worker.runningTaskFuture = null;
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "Error while decoding high res bitmap", t);
                            }
                        }
                    });
                }
            }
        }
        return null;
    }

    /**
     * Frees the decoded region if there is one, otherwise cancels a pending decode. The preview
     * bitmap is shared by all tiles of the page and is never recycled here.
     */
    public void recycle() {
        synchronized (cachedBitmapLock) {
            if (cachedBitmap != null) {
                cachedBitmap.recycle();
                cachedBitmap = null;
            } else {
                synchronized (worker) {
                    worker.cancel();
                }
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Scales the left, top, right and bottom parameters of the source Rect, and returns the scaled Rect. Does not
     * change the input Rect.
     */
    private Rect getScaledRect(final Rect source, final float scale) {
        return new Rect(scale(source.left, scale), scale(source.top, scale),
                scale(source.right, scale), scale(source.bottom, scale));
    }

    /**
     * Rounds down, e.g. 333 * 1.5 = 499.5 gives 499.
     */
    private int scale(final int value, final float scale) {
        return (int) Math.floor(value * scale);
    }

    /**
     * Maps sourceRect from preview to full size coordinates. The decoder size is read once, on
     * first use. Only the width ratio is used, for y as well: decoder width 4000, preview width
     * 1000, gives scale 4, so (250,0,500,300) becomes (1000,0,2000,1200).
     */
    private Rect getRectForSampleLevel() {
        if (regionDecoderDimensions.x == 0 || regionDecoderDimensions.y == 0) {
            if (regionDecoderHolder.bitmapRegionDecoder != null) {
                regionDecoderDimensions.x = regionDecoderHolder.bitmapRegionDecoder.getWidth();
                regionDecoderDimensions.y = regionDecoderHolder.bitmapRegionDecoder.getHeight();
            }
        }
        final float scale = regionDecoderDimensions.x / (float) previewBitmap.getWidth();
        return getScaledRect(sourceRect, scale);
    }

    /**
     * Draws nothing if the preview is null or recycled.
     */
    private void drawPreview(final Canvas canvas, final Rect destRect, final Paint paint) {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            canvas.drawBitmap(previewBitmap, sourceRect, destRect, paint);
        }
    }

    /**
     * Its monitor guards runningTaskFuture and options.
     */
    private class TileWorker {

        private Future<?> runningTaskFuture = null;

        private BitmapFactory.Options options;

        /**
         * Future.cancel only interrupts the thread; requestCancelDecode also stops a decode
         * already running.
         */
        private void cancel() {
            if (runningTaskFuture != null) {
                runningTaskFuture.cancel(true);
                runningTaskFuture = null;
            }
            if (options != null) {
                options.requestCancelDecode();
            }
        }

    }

}

package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;

import be.pellatix.red.mobile.android.ipaper.util.BitmapUtil;
import be.pellatix.red.mobile.android.ipaper.util.ScreenUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images in tiles and provides access to them.
 */
public final class TilesManager {

    @SuppressWarnings("unused")
    private static final String TAG = "TilesManager";

    private final BitmapRegionDecoderHolder leftPageRegionDecoder = new BitmapRegionDecoderHolder();
    private final BitmapRegionDecoderHolder rightPageRegionDecoder = new BitmapRegionDecoderHolder();

    /**
     * One thread, so region decodes run one at a time in submission order.
     */
    private final ExecutorService bitmapLoader = Executors.newSingleThreadExecutor();
    private final int numTilesX;
    private final int numTilesY;
    private int numberOfPages = 0;
    private int tileWidth;
    private int tileHeight;
    /**
     * Indexed [column][row]; the left page's numTilesX columns come first, then the right page's.
     */
    private Tile[][] tiles;
    private Bitmap leftPagePreview;
    private Bitmap rightPagePreview;

    private boolean pagesLoaded;

    public TilesManager(final int tilesX, final int tilesY) {
        this.numTilesX = tilesX;
        this.numTilesY = tilesY;
    }

    /**
     * Get a specific tile identified by its id.
     * 
     * @param tileX
     *            The x id.
     * @param tileY
     *            The y id.
     * 
     * @return The tile that was requested, or null if the requested tile could not be found.
     */
    public Tile get(final int tileX, final int tileY) {
        // Returns null instead of throwing for out of range indices or before loadPages.
        Tile result = null;

        try {
            result = tiles[tileX][tileY];
        } catch (Exception e) {
            // Fail silently
        }

        return result;
    }

    /**
     * Get the visible region of the view. If old tiles are in memory which are no longer visible, they will be
     * recycled.
     * 
     * @param viewWidth
     *            The width of the output image.
     * @param viewHeight
     *            The height of the output image.
     * @param scrollX
     *            The scroll in the x direction.
     * @param scrollY
     *            The scroll in the y direction.
     * @param scale
     *            The current scale factor.
     * @param oldRegion
     *            The old region that was computed, or null if non is available.
     * 
     * @return The new region computed.
     */
    public Rect getVisibleRegionAndRecycleInvisible(final int viewWidth, final int viewHeight,
            final int scrollX, final int scrollY, final float scale, final Rect oldRegion) {
        // Returns tile indices, not pixels, with right and bottom inclusive. E.g. scroll 900, tile
        // width 200, scale 1.5: start 900 / 300 = 3; view width 600 gives end ceil(1500 / 300) =
        // 5, clamped to the last column.
        final int tileStartX = getStart(scrollX, tileWidth, scale);
        final int tileStartY = getStart(scrollY, tileHeight, scale);
        // we use an array index here, so clamp it to the last tile
        final int tileEndX = getEnd(viewWidth, scrollX, tileWidth, scale, tiles.length - 1);
        // Assumes every column has as many rows as column 0; throws if tiles is null.
        final int tileEndY = getEnd(viewHeight, scrollY, tileHeight, scale, tiles[0].length - 1);

        final Rect newRegion = new Rect(tileStartX, tileStartY, tileEndX, tileEndY);
        recycleOffScreenTiles(tiles, oldRegion, tileStartX, tileStartY, tileEndX, tileEndY, newRegion);
        return newRegion;
    }

    private static void recycleOffScreenTiles(final Tile[][] tiles, final Rect oldRegion, final int tileStartX,
            final int tileStartY,
            final int tileEndX, final int tileEndY, final Rect newRegion) {
        // Nothing is recycled on the first call (oldRegion null) or when the region is unchanged.
        if (oldRegion != null && (newRegion.left != oldRegion.left || newRegion.right != oldRegion.right
                || newRegion.top != oldRegion.top || newRegion.bottom != oldRegion.bottom)) {
            for (int v = 0; v < tiles.length; v++) {
                for (int h = 0; h < tiles[v].length; h++) {
                    // v is the column and h the row, matching the region's x and y.
                    if (v < tileStartX || v > tileEndX || h < tileStartY || h > tileEndY) {
                        tiles[v][h].recycle();
                    }
                }
            }
        }
    }

    /**
     * Negative scroll is clamped to tile 0.
     */
    private static int getStart(final int scroll, final int tileSize, final float scale) {
        int tileStart = (int) Math.floor(scroll / (tileSize * scale));
        if (tileStart < 0) {
            tileStart = 0;
        }
        return tileStart;
    }

    /**
     * Rounds up so a partly visible tile is included; clamped only at the top end.
     */
    private static int getEnd(final int viewSize, final int scroll, final int tileSize, final float scale,
                              final int lastTile) {
        final int curTileEnd = (int) Math.ceil((scroll + viewSize) / (tileSize * scale));
        return curTileEnd <= lastTile ? curTileEnd : lastTile;
    }

    /**
     * Previews and tile size must exist before tiles are built. numberOfPages counts every
     * non-null path, even a file that failed to decode.
     */
    public void loadPages(final String leftPagePath, final String rightPagePath, final boolean useRegionDecoder,
            final Context context) {
        calculateTileSizeAndNumberOfPages(leftPagePath, rightPagePath, useRegionDecoder, context);
        if (useRegionDecoder) {
            setLeftPageRegionDecoder(leftPagePath);
            setRightPageRegionDecoder(rightPagePath);
        }
        tiles = new Tile[numberOfPages * numTilesX][];
        constructTiles(leftPagePath, rightPagePath);
        pagesLoaded = true;
    }

    /**
     * Determine the total width for the entire tile image.
     * 
     * @return The total width.
     */
    public int getTotalWidth() {
        return TilesManagerHelper.getTotalWidth(tiles);
    }

    public float getXOffsetForTileIndex(final int index) {
        return TilesManagerHelper.getXOffsetForTileIndex(tiles, index);
    }

    public float getYOffsetForTileIndex(final int index) {
        return TilesManagerHelper.getYOffsetForTileIndex(tiles, index);
    }

    /**
     * Determine the total height for the entire tile image.
     * 
     * @return The total height.
     */
    public int getTotalHeight() {
        return TilesManagerHelper.getTotalHeight(tiles);
    }

    public float getAspectRatio() {
        return TilesManagerHelper.getAspectRatio(tiles);
    }

    /**
     * Tiles are dropped without being recycled; decoders and previews stay referenced.
     */
    public void reset() {
        tiles = null;
        numberOfPages = 0;
        tileWidth = 0;
        tileHeight = 0;
        pagesLoaded = false;
    }

    /**
     * Right page columns follow the left page's only when leftPagePath is non-null; otherwise they
     * start at column 0.
     */
    private void constructTiles(final String leftPagePath, final String rightPagePath) {
        int pageIndex = 0;
        if (leftPagePath != null) {
            constructSingleImageTiles(leftPagePreview, pageIndex, true);
            pageIndex++;
        }
        if (rightPagePath != null) {
            constructSingleImageTiles(rightPagePreview, pageIndex, false);
        }
    }

    /**
     * The last column is clipped to the preview width: width 1000, tile width 334 gives 668 to
     * 1000. The last row reaches down to the preview height: height 350 with 20 rows of 17 gives
     * 323 to 350.
     */
    private void constructSingleImageTiles(final Bitmap pagePreview, final int pageIndex,
            final boolean isLeftPage) {
        int rightEdgeX;
        for (int v = 0; v < numTilesX; v++) {
            tiles[numTilesX * pageIndex + v] = new Tile[numTilesY];
            for (int h = 0; h < tiles[v].length; h++) {
                rightEdgeX = Math.min(tileWidth * (v + 1), pagePreview.getWidth());
                final Rect rect = new Rect(tileWidth * v, tileHeight * h, rightEdgeX,
                        h == numTilesY - 1 ? pagePreview.getHeight() : tileHeight * (h + 1));
                tiles[numTilesX * pageIndex + v][h] = new Tile(isLeftPage ? leftPageRegionDecoder
                        : rightPageRegionDecoder, pagePreview, rect, bitmapLoader);
            }
        }
    }

    /**
     * Width is summed over pages and height is the largest page height. The same Dimensions and
     * Options serve both pages.
     */
    private void calculateTileSizeAndNumberOfPages(final String leftPagePath, final String rightPagePath,
            final boolean useRegionDecoder,
            final Context context) {
        numberOfPages = 0;
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        final float downscaleFactor = getFactorAndUpdateOpts(leftPagePath, useRegionDecoder, context, opts);
        final Dimensions dimensions = new Dimensions(0, 0, null);
        int numberOfSuccessFullPages = 0;
        if (updateDimensions(leftPagePath, dimensions, opts, downscaleFactor)) {
            leftPagePreview = dimensions.bitmap;
            if (leftPagePreview != null) {
                numberOfSuccessFullPages++;
            }
        } else {
            leftPagePreview = null;
        }
        if (updateDimensions(rightPagePath, dimensions, opts, downscaleFactor)) {
            rightPagePreview = dimensions.bitmap;
            if (rightPagePreview != null) {
                numberOfSuccessFullPages++;
            }
        } else {
            rightPagePreview = null;
        }
        // Float division so partial pixels round up: 1001 / (4 * 1) = 250.25 gives 251. Two 800
        // wide pages with numTilesX 4 give 1600 / 8 = 200. If no page decodes, 0 / 0 is NaN and
        // casts to 0.
        tileWidth = (int) Math.ceil(dimensions.width / (numTilesX * numberOfSuccessFullPages));
        tileHeight = (int) (dimensions.height / numTilesY);
    }

    /**
     * With a region decoder previews load at a quarter size and the factor is 1. Landscape without
     * one decodes at density 2/3 and returns 2/3. Portrait picks a sample size from the left
     * page's size and the screen size and returns 1.
     */
    private float getFactorAndUpdateOpts(final String leftPagePath, final boolean useRegionDecoder,
            final Context context, final BitmapFactory.Options opts) {
        if (useRegionDecoder) {
            opts.inSampleSize = 4;
        } else {
            if (Boolean.TRUE.equals(ScreenUtil.isInLandscapeMode(context))) {
                opts.inDensity = 3;
                opts.inTargetDensity = 2;
                return opts.inTargetDensity / (float) opts.inDensity;
            } else {
                final Display display = ScreenUtil.getDisplay(context);
                opts.inSampleSize = BitmapUtil.createOptions(leftPagePath, ScreenUtil.getCurrentWidth(display),
                        ScreenUtil.getCurrentHeight(display)).inSampleSize;
            }
        }
        return 1;
    }

    private boolean updateDimensions(final String filePath, final Dimensions dimensions,
            final BitmapFactory.Options opts,
            final float downscaleFactor) {
        if (filePath != null) {
            numberOfPages++;
            final Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
            if (bitmap != null) {
                dimensions.bitmap = bitmap;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Only on API 15 and lower is the size multiplied by the factor; 1200x1800 with
                // 2/3 becomes 800x1200, truncated to int.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    width *= downscaleFactor;
                    height *= downscaleFactor;
                }
                dimensions.width += width;
                if (height > dimensions.height) {
                    dimensions.height = height;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public void setLeftPageRegionDecoder(final String imagePath) {
        setRegionDecoder(leftPageRegionDecoder, imagePath);
    }

    public void setRightPageRegionDecoder(final String imagePath) {
        setRegionDecoder(rightPageRegionDecoder, imagePath);
    }

    /**
     * A null path or an IOException leaves the holder without a decoder, so tiles draw the
     * preview.
     */
    private static void setRegionDecoder(final BitmapRegionDecoderHolder holder, final String imagePath) {
        BitmapRegionDecoder regionDecoder = null;
        if (imagePath != null) {
            try {
                regionDecoder = BitmapRegionDecoder.newInstance(imagePath, false);
            } catch (IOException e) {
                // silently fail
            }
        }
        holder.bitmapRegionDecoder = regionDecoder;
    }

    public boolean isPagesLoaded() {
        return pagesLoaded;
    }

    /**
     * Stops at the first null column or tile; previews are not recycled.
     */
    public void recycleAll() {
        try {
            for (final Tile[] verticalTiles : tiles) {
                for (final Tile tile : verticalTiles) {
                    tile.recycle();
                }
            }
        } catch (NullPointerException e) {
            /* tiles not (fully) constructed */
        }
    }

    public boolean isAllHighresLoaded() {
        return leftPageHighresLoaded() && rightPageHighresLoaded();
    }

    public boolean leftPageHighresLoaded() {
        return viewingHighresForPage(leftPagePreview, leftPageRegionDecoder);
    }

    public boolean rightPageHighresLoaded() {
        return viewingHighresForPage(rightPagePreview, rightPageRegionDecoder);
    }

    /**
     * True when the page is absent or a decoder exists; it does not mean any region has been
     * decoded.
     */
    private static boolean viewingHighresForPage(final Bitmap pagePreview,
            final BitmapRegionDecoderHolder pageRegionDecoder) {
        return pagePreview == null || pageRegionDecoder.bitmapRegionDecoder != null;
    }

    private static final class Dimensions {
        public float width;
        public float height;
        public Bitmap bitmap;

        private Dimensions(final float width, final float height, final Bitmap bitmap) {
            this.width = width;
            this.height = height;
            this.bitmap = bitmap;
        }
    }
}

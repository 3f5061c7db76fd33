/*
 * Measures a tile grid indexed [column][row]: the width adds up the top tile of each column, and
 * the height adds up the rows of column 0. Each total is the offset at the grid's length, and the
 * aspect ratio is width divided by height. Only the totals validate the grid first.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.tile;

import android.graphics.Point;

public final class TilesManagerHelper {

    public static float getAspectRatio(final Tile[][] tiles) {
        final Point dimensions = getUnscaledDimensions(tiles);
        return dimensions.x / (float) dimensions.y;
    }

    private static Point getUnscaledDimensions(final Tile[][] tiles) {
        return new Point(getTotalWidth(tiles), getTotalHeight(tiles));
    }

    public static int getTotalWidth(final Tile[][] tiles) {
        validateTiles(tiles);
        return getXOffsetForTileIndex(tiles, tiles.length);
    }

    public static int getTotalHeight(final Tile[][] tiles) {
        validateTiles(tiles);
        return getYOffsetForTileIndex(tiles, tiles[0].length);
    }

    public static int getXOffsetForTileIndex(final Tile[][] tiles, final int index) {
        int totalWidth = 0;
        // The index is clamped to the column count, so an index at or past the length returns the
        // full width; null columns count as zero.
        for (int i = 0; i < Math.min(index, tiles.length); i++) {
            final Tile[] element = tiles[i];
            if (element != null && element[0] != null) {
                totalWidth += element[0].getWidth();
            }
        }
        return totalWidth;
    }

    public static int getYOffsetForTileIndex(final Tile[][] tiles, final int index) {
        int totalHeight = 0;
        for (int j = 0; j < Math.min(index, tiles[0].length); j++) {
            final Tile element = tiles[0][j];
            if (element != null) {
                totalHeight += element.getHeight();
            }
        }
        return totalHeight;
    }

    private static void validateTiles(final Tile[][] tiles) {
        // An empty or unbuilt grid fails here, before getAspectRatio divides by its height.
        if (tiles == null || tiles.length == 0 || tiles[0] == null) {
            throw new IllegalArgumentException("Tiles not available");
        }
    }

    private TilesManagerHelper() {}

}

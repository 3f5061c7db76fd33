/*
 * Mutable box for one page's region decoder, shared by that page's tiles.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.tile;

import android.graphics.BitmapRegionDecoder;

public class BitmapRegionDecoderHolder {
    public BitmapRegionDecoder bitmapRegionDecoder;
}

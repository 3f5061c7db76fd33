// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: the size
// of an ad slot in dp.
package com.google.android.gms.ads;

/**
 * Width and height of an ad.
 */
public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

package be.pellatix.red.mobile.android.ipaper.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen size, orientation and density helpers.
 */
public final class ScreenUtil {

    private ScreenUtil() {
        // util class
    }

    /**
     * Returns the default display, or null without a context (e.g. PaperApp.activity during
     * background work). getCurrentWidth and getCurrentHeight accept that null.
     */
    public static Display getDisplay(Context context) {
        if (context == null) {
            return null;
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * The width in pixels in the current rotation. A null display falls back to the system
     * display metrics.
     */
    public static int getCurrentWidth(Display display) {
        if (display == null) {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * The height in pixels in the current rotation. A null display falls back to the system
     * display metrics.
     */
    public static int getCurrentHeight(Display display) {
        if (display == null) {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        final Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Converts density-independent pixels to pixels for the context's display.
     */
    public static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }

    /**
     * True in landscape, false in portrait, and null when it is unknown: no context, or a
     * configuration without a landscape or portrait orientation.
     */
    public static Boolean isInLandscapeMode(Context context) {
        if (context == null) {
            return null;
        }
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return Boolean.TRUE;
            case Configuration.ORIENTATION_PORTRAIT:
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}

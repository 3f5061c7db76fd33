package mobi.zennotix.android.common.views.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * A typeface loader class which assigns a custom (asset based) typeface.<br />
 * Each typeface is only loaded once to prevent wasting resources.
 */
public final class ITPT {

    /**
     * Shared by the whole process and keyed by the exact path string, so each asset is created
     * once until onDestroy clears it.
     */
    private static final HashMap<String, Typeface> sTypefaces;

    static {
        sTypefaces = new HashMap<>(3);
    }

    /**
     * Drops every cached Typeface; the next get for any path loads it from assets again.
     */
    public static final void onDestroy() {
        sTypefaces.clear();
    }

    /**
     * Load or get a cached typeface via its assets path. This method will throw an {@link IllegalArgumentException} if the path is null.
     *
     * @param inContext Context used to load Typeface
     * @param inPath    Path to asset Typeface
     * @return Loaded Typeface
     */
    public static final Typeface get(Context inContext, String inPath) {
        // HashMap accepts a null key, so a null path gets past this lookup and is rejected just
        // below.
        Typeface tf = sTypefaces.get(inPath);

        if (tf == null) {
            if (inPath == null)
                throw new IllegalArgumentException("No typeface found for path: " + inPath);

            // Throws a RuntimeException if the asset is missing, and then nothing is cached for
            // that path.
            tf = Typeface.createFromAsset(inContext.getAssets(), inPath);
            // Two different strings naming the same file each get their own cache entry.
            sTypefaces.put(inPath, tf);
        }

        return tf;
    }

    /**
     * Load or get a cached typeface resource defined in a string resource file and assign it to all Views passed in this method.
     *
     * @param inPath  String resource defining a path to an asset from the app's assets/ directory.
     * @param inViews Views on which to assign the Typeface
     */
    public static final void set(@StringRes final int inPath, final View... inViews) {
        // With no views there is no Context to load from, so nothing is loaded.
        if (inViews.length > 0) {
            // The first view's Context loads the typeface for all of them, and every view must be
            // a TextView or the cast throws.
            final Typeface tf = get(inViews[0].getContext(), inViews[0].getContext().getString(inPath));
            for (final View v : inViews) {
                ((TextView) v).setTypeface(tf);
            }
        }
    }

    /**
     * Load or get a cached typeface and assign it to all Views passed in this method.
     *
     * @param inPath  String defining a path to an asset from the app's assets/ directory.
     * @param inViews Views on which to assign the Typeface
     */
    public static final void set(final String inPath, final View... inViews) {
        if (inViews.length > 0) {
            final Typeface tf = get(inViews[0].getContext(), inPath);
            for (final View v : inViews) {
                ((TextView) v).setTypeface(tf);
            }
        }
    }

    /**
     * Load or get a cached typeface resource defined in a string resource file and assign it to all Views passed in this method.
     *
     * @param inActivity Context used to load Typeface
     * @param inPath     String resource defining a path to an asset Typeface
     * @param inViews    View IDs on which to assign the Typeface
     */
    public static final void set(final Activity inActivity, @StringRes final int inPath, @IdRes final int... inViews) {
        // The typeface is loaded even when no IDs are passed. Each ID must resolve to a TextView
        // in the activity's current layout.
        final Typeface tf = get(inActivity, inActivity.getString(inPath));

        for (final int resourceID : inViews) {
            ((TextView) inActivity.findViewById(resourceID)).setTypeface(tf);
        }
    }

    /**
     * Load or get a cached typeface and assign it to all Views passed in this method.
     *
     * @param inActivity Context used to load Typeface
     * @param inPath     Path to asset Typeface
     * @param inViews    View IDs on which to assign the Typeface
     */
    public static final void set(final Activity inActivity, final String inPath, @IdRes final int... inViews) {
        final Typeface tf = get(inActivity, inPath);

        for (final int resourceID : inViews) {
            ((TextView) inActivity.findViewById(resourceID)).setTypeface(tf);
        }
    }

    /**
     * Load or get a cached typeface resource defined in a string resource file and assign it to all Views passed in this method.
     *
     * @param inViewGroup ViewGroup containing the Views, its Context is used to load the Typeface
     * @param inPath      String resource defining a path to an asset Typeface
     * @param inViews     View IDs on which to assign the Typeface
     */
    public static final void set(final ViewGroup inViewGroup, final int inPath, final int... inViews) {
        // Only views inside this group are searched, and each must be a TextView.
        final Typeface tf = get(inViewGroup.getContext(), inViewGroup.getResources().getString(inPath));

        for (final int resourceID : inViews) {
            ((TextView) inViewGroup.findViewById(resourceID)).setTypeface(tf);
        }
    }

    /**
     * Load or get a cached typeface and assign it to all Views passed in this method.
     *
     * @param inViewGroup ViewGroup containing the Views, its Context is used to load the Typeface
     * @param inPath      Path to asset Typeface
     * @param inViews     View IDs on which to assign the Typeface
     */
    public static final void set(final ViewGroup inViewGroup, final String inPath, final int... inViews) {
        final Typeface tf = get(inViewGroup.getContext(), inPath);

        for (final int resourceID : inViews) {
            ((TextView) inViewGroup.findViewById(resourceID)).setTypeface(tf);
        }
    }

}

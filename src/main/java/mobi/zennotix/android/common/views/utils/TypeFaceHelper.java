/*
 * Applies an asset typeface, loaded or reused through ITPT.get, to a TextView with a given style,
 * and rethrows any load failure as an IllegalArgumentException naming the path and keeping the
 * cause.
 */
package mobi.zennotix.android.common.views.utils;

import android.widget.TextView;

public class TypeFaceHelper {

    public static void setCustomTypeFace(final TextView textView, final String customTypeFace, final int inStyle) {
        try {
            textView.setTypeface(ITPT.get(textView.getContext(), customTypeFace), inStyle);
        } catch (final Exception e) { // if not included in assets, then a runtime exception gets thrown
            throw new IllegalArgumentException(
                    "Custom typeface " + customTypeFace + " could not be set. Does the file exist?", e);
        }
    }
}

/*
 * Null-safe emptiness checks for any Collection: a null reference counts as empty, so
 * isNotEmpty(null) is false.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import java.util.Collection;

public class CollectionUtil {

    private CollectionUtil() {
        // util class
    }

    public static boolean isNotEmpty(Collection col)
    {
        return !isEmpty(col);
    }

    public static boolean isEmpty(Collection col) {
        return col == null || col.isEmpty();
    }

}

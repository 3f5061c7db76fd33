/*
 * Helpers for primitive long arrays: copying a Long collection in iteration order and a linear
 * membership test.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import java.util.Collection;

public class ArrayUtil {

    public static long[] toLongArray(Collection<Long> collection){
        long[] result = new long[collection.size()];
        int counter = 0;
        for (Long value : collection) {
            // Unboxing a null element throws NullPointerException.
            result[counter] = value;
            counter++;
        }
        return result;
    }

    public static boolean contains(long[] array, long value) {
        boolean contains = false;
        // A null array counts as empty and yields false.
        if(array != null){
            for (long item : array) {
                if(item == value){
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    private ArrayUtil() {
        //prevent instantiation
    }
}

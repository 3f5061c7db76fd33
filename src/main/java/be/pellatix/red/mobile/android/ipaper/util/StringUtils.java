/*
 * Null-tolerant string helpers: emptiness and equality checks, a strict boolean parse and a
 * key=value parameter parser.
 */
package be.pellatix.red.mobile.android.ipaper.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class StringUtils {

    private static final Pattern PATTERN_EQUALS_SIGN = Pattern.compile("=");

    private StringUtils() {
    }

    public static boolean isNotEmpty(final CharSequence string) {
        return !TextUtils.isEmpty(string);
    }

    public static boolean equals(final String string1, final String string2) {
        // Both null gives true and exactly one null gives false; && binds before ||, so equals is
        // only called when both are present.
        return bothStringsAreNull(string1, string2) || bothStringsAreNotNull(string1, string2) && string1.equals(string2);
    }

    protected static boolean bothStringsAreNull(final String string1, final String string2) {
        return string1 == null && string2 == null;
    }

    protected static boolean bothStringsAreNotNull(final String string1, final String string2) {
        return string1 != null && string2 != null;
    }

    /**
     * Only a case-insensitive 'true' gives true; null, 'yes' or '1' give false.
     */
    public static boolean getBoolean(final String booleanAsString) {
        boolean result = false;
        try {
            if (booleanAsString != null && "true".equalsIgnoreCase(booleanAsString)) {
                result = true;
            }
        } catch (final RuntimeException ignore) {
            result = true;
        }
        return result;
    }

    /**
     * Returns null, not an empty map, when either argument is null or empty, and the separator is
     * treated as a regular expression. Each piece is kept only if splitting on '=' gives exactly
     * two parts: with '&', 'a=1&b&c=2=3&d=' yields just {a=1}, since trailing empty parts are
     * dropped. A repeated key keeps its last value.
     */
    public static Map<String, String> convertParameterStringToMap(final String parameterString, final String separator) {
        Map<String, String> map = null;
        if (!TextUtils.isEmpty(parameterString) && !TextUtils.isEmpty(separator)) {
            final String[] mapElements = parameterString.split(separator);
            map = new HashMap<String, String>();
            for (final String mapElement : mapElements) {
                final String[] elements = PATTERN_EQUALS_SIGN.split(mapElement);
                if (elements.length == 2) {
                    map.put(elements[0], elements[1]);
                }
            }
        }
        return map;
    }
}

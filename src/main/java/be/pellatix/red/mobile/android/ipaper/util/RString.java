package be.pellatix.red.mobile.android.ipaper.util;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that caches string resources by their resource id.
 *
 */
public final class RString {
    /** Initial capacity of the resource cache. */
    private static final int INITIAL_CAPACITY = 50;

    /**
     * Created lazily; getInstance is synchronized so only one instance is made.
     */
    private static RString instance = null;
    private final Map<Integer, String> resourceMap;

    /**
     * Private constructor to ensure that this class cannot be instantiated.
     */
    private RString() {
        this.resourceMap = new HashMap<Integer, String>(INITIAL_CAPACITY);
    }

    /**
     * Returns the instance of this class.
     *
     * @return The instance.
     */
    public static synchronized RString getInstance() {
        if (RString.instance == null) {
            RString.instance = new RString();
        }
        return RString.instance;
    }

    /**
     * The default is used only when nothing is cached for the id. Once cached, later defaults are
     * ignored.
     */
    public String get(String defaultIfNotAvailable, int xmlResourceId) {
        return getResFromCacheOrUseValue(xmlResourceId, defaultIfNotAvailable);
    }

    /**
     * Get a string from the strings.xml resource file.
     *
     * @param context       The context of this application.
     * @param xmlResourceId The id of the resource.
     */
    public String get(Context context, int xmlResourceId) {
        // A null context returns "" and caches nothing.
        return context != null ? getResFromCacheOrUseValue(xmlResourceId, context.getString(xmlResourceId)) : "";

    }

    public String get(Context context, int xmlResourceId, Object... formatArgs) {
        return String.format(get(context, xmlResourceId), formatArgs);
    }

    /**
     * The first value stored for an id wins. Later lookups return it until update replaces it.
     */
    private String getResFromCacheOrUseValue(int xmlResourceId, String value) {
        String result = resourceMap.get(xmlResourceId);
        if (result == null) {
            resourceMap.put(xmlResourceId, value);
            result = value;
        }
        return result;
    }

    /**
     * Set the string value for a given text view.
     *
     * @param context The context of this application.
     * @param id      The id of the text view in the view.
     * @param xmlResourceId The id of the string resource.
     */
    public void set(Activity context, int id, int xmlResourceId) {
        set(context, (TextView) context.findViewById(id), xmlResourceId);
    }




    /**
     * Set the string value for a given text view.
     *
     * @param context The context of this application.
     * @param view    The text view.
     * @param xmlResourceId   The id of the string resource.
     */
    public void set(Context context, TextView view, int xmlResourceId) {
        if (view != null) {
            view.setText(get(context, xmlResourceId));
        }
    }

    /**
     * Overwrites any cached value; null is ignored.
     */
    public void update(int xmlResourceId, String value) {
        if (value != null) {
            this.resourceMap.put(xmlResourceId, value);
        }
    }
}

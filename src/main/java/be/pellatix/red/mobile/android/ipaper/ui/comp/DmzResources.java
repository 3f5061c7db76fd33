package be.pellatix.red.mobile.android.ipaper.ui.comp;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import be.pellatix.red.mobile.android.ipaper.util.RString;

/**
 * Resources whose strings come through {@link RString}, so texts downloaded from the DMZ (see
 * DmzUtil) replace the bundled ones. Formatted strings follow, as Resources formats the text
 * that getString(int) returns.
 */
public class DmzResources extends Resources {

    public DmzResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        // super.getText is the bundled text and only serves when RString holds nothing yet.
        return RString.getInstance().get(super.getText(id).toString(), id);
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        return getString(id);
    }
}

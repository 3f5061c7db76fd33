package mobi.zennotix.android.common.views;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.lang.reflect.Field;

import mobi.zennotix.android.common.views.utils.TypeFaceHelper;
import mobi.zennotix.android.common.views.utils.XmlAttributeHandler;

/**
 * A custom Standard TextView Class that takes XML attributes as given in the attrs.xml
 * You can setup multiple font families and style types.
 * <p/>
 */
public class TextView extends AppCompatTextView
{
    /**
     * Compared with mMaxMode to tell whether mMaximum counts lines.
     */
    private final static int MAXMODE_LINES = 1;

    public TextView(final Context context)
    {
        this(context, null);
    }

    public TextView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        // Runs after super so the base view is fully built before the custom XML attributes are
        // read.
        XmlAttributeHandler.handleCustomXML(this, attrs, defStyle);
    }

    @Override
    public int getMaxLines()
    {
        // The framework getter is used from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            return super.getMaxLines();
        }

        // Before API 16 the max line count is read through reflection
        int maxLines = -1;
        // Any reflection failure is swallowed and returns -1. That is the same value as when the
        // limit isn't set in lines.
        try
        {
            Field mMaxMode = android.widget.TextView.class.getDeclaredField("mMaxMode");
            mMaxMode.setAccessible(true);
            Field mMaximum = android.widget.TextView.class.getDeclaredField("mMaximum");
            mMaximum.setAccessible(true);

            int mMaxModeValue = (int) mMaxMode.get(this);
            maxLines = (int) mMaximum.get(this);

            if (mMaxModeValue != MAXMODE_LINES)
            {
                maxLines = -1;
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        return maxLines;
    }

    /**
     * Sets a new font type
     *
     * @param customTypeFace The asset path to the typeface to use
     * @param inStyle        The style of the typeface
     */
    public void setCustomTypeFace(final String customTypeFace, final int inStyle)
    {
        TypeFaceHelper.setCustomTypeFace(this, customTypeFace, inStyle);
    }
}

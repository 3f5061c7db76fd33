/*
 * Reads the ITPViews attributes a TextView was declared with in XML: optional HTML text and,
 * outside the layout editor, a custom asset typeface with a text style.
 */
package mobi.zennotix.android.common.views.utils;

import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import mobi.zennotix.android.common.views.R;

public class XmlAttributeHandler {

    public static void handleCustomXML(final TextView textView, final AttributeSet attrs, final int defStyle) {
        final TypedArray typedArray = textView.getContext().obtainStyledAttributes(attrs, R.styleable.ITPViews, defStyle, 0);

        // handle HTML input
        final String html = typedArray.getString(R.styleable.ITPViews_itp_html);
        if (html != null) {
            textView.setText(Html.fromHtml(html));
        }

        // don't set the typeface in xml edit mode
        if (!textView.isInEditMode()) {
            // if a custom typeface was defined, load it
            final String customTypeFace = typedArray.getString(R.styleable.ITPViews_itp_typeface);
            if (customTypeFace != null) {
                // The style falls back to 0 when itp_textStyle is absent and is passed with the
                // loaded face to setTypeface.
                int style = typedArray.getInt(R.styleable.ITPViews_itp_textStyle, 0);
                TypeFaceHelper.setCustomTypeFace(textView, customTypeFace, style);
            }
        }

        // Runs after both attribute reads, because the TypedArray must not be read once recycled.
        typedArray.recycle();

    }
}

/*
 * Renders one page cell: a page-number label, a section label, a thumbnail and a top line, each
 * looked up by id among this layout's children, so those ids must already be inflated before any
 * method here is called. configureMargins and configureTopLine derive all spacing from the single
 * semantic_cell_item_offset dimension, giving first and last pages a full offset and inner edges
 * half of it. configureImage sizes the thumbnail, loads it with Picasso and, on tap, returns the
 * page id to the activity as its result and finishes it.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.constants.Constants;

import com.squareup.picasso.Picasso;

import java.io.File;

public class SemanticPage extends LinearLayout {

    public SemanticPage(Context context) {
        super(context);
    }

    public SemanticPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Number, label and image get the same horizontal margins; only the image also gets a bottom
     * margin, equal to the full offset.
     */
    public void configureMargins(boolean hasLeftMargin, boolean hasRightMargin, boolean isFirstPage, boolean isLastPage) {
        setOffsetForView(findViewById(R.id.page_number), hasLeftMargin, hasRightMargin, false, isFirstPage, isLastPage);
        setOffsetForView(findViewById(R.id.section_label), hasLeftMargin, hasRightMargin, false, isFirstPage, isLastPage);
        setOffsetForView(findViewById(R.id.image), hasLeftMargin, hasRightMargin, true, isFirstPage, isLastPage);
    }

    public void configureTopLine(boolean showTopLine, boolean bindLeftBorder, boolean isFirstPage) {
        final View topLine = findViewById(R.id.top_line);
        if (showTopLine) {
            topLine.setVisibility(VISIBLE);
            final int itemOffset = getResources().getDimensionPixelSize(R.dimen.semantic_cell_item_offset);
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topLine.getLayoutParams();
            // Only the left margin is set, to one of three values. With an offset of 16px it is 0
            // when bound to the left border, 16 on the first page, and 8 otherwise.
            layoutParams.setMargins(bindLeftBorder ? 0 : (isFirstPage ? itemOffset : itemOffset / 2), 0, 0, 0);
            topLine.setLayoutParams(layoutParams);
        } else {
            // INVISIBLE rather than GONE, so the line keeps its space in the layout.
            topLine.setVisibility(INVISIBLE);
        }
    }

    private void setOffsetForView(final View view, boolean hasLeftMargin, boolean hasRightMargin, boolean hasBottomMargin, boolean isFirstPage, boolean isLastPage) {
        final int itemOffset = getResources().getDimensionPixelSize(R.dimen.semantic_cell_item_offset);
        // The first/last page flags take precedence over hasLeftMargin/hasRightMargin. With an
        // offset of 16px, a first page gets 16 on the left even when hasLeftMargin is false, an
        // inner page with a margin gets 8, and otherwise the margin is 0.
        int actualLeftMargin = isFirstPage ? itemOffset : (hasLeftMargin ? itemOffset / 2 : 0);
        int actualRightMargin = isLastPage ? itemOffset : (hasRightMargin ? itemOffset / 2 : 0);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The top margin is always 0.
        layoutParams.setMargins(actualLeftMargin, 0, actualRightMargin, hasBottomMargin ? itemOffset : 0);
        view.setLayoutParams(layoutParams);
    }

    public void setPageNumber(CharSequence pageNr) {
        final TextView pageNumber = (TextView) findViewById(R.id.page_number);
        pageNumber.setText(pageNr);
    }

    public void setSection(CharSequence section) {
        final TextView sectionLabel = (TextView) findViewById(R.id.section_label);
        sectionLabel.setText(section);
    }

    public void configureImage(File image, String pageId, int width, int height, final Activity activity) {
        final ImageView thumbnail = (ImageView) findViewById(R.id.image);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        thumbnail.setLayoutParams(layoutParams);
        // The id is parsed once, before the listener is built, so the click handler captures a
        // plain long. Non-numeric or null ids map to Constants.UNKNOWN_LONG instead of throwing.
        final long pageIdLong = parseLong(pageId);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent returningIntent = new Intent();
                // The activity that started this one receives RESULT_OK with the page id under
                // "SELECTED_ITEM_ID".
                returningIntent.putExtra("SELECTED_ITEM_ID", pageIdLong);
                activity.setResult(Activity.RESULT_OK, returningIntent);
                activity.finish();
            }
        });
        // The width and height are set first, so Picasso loads into a view that already has its
        // final size.
        Picasso.with(activity).load(image).into(thumbnail);
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for text such as "12a", so
     * both return UNKNOWN_LONG.
     */
    private long parseLong(String longString) {
        long parseLong;
        try {
            parseLong = Long.parseLong(longString);
        } catch (NumberFormatException e) {
            parseLong = Constants.UNKNOWN_LONG;
        }
        return parseLong;
    }
}

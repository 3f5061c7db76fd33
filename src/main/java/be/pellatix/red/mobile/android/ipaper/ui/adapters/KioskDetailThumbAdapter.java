/*
 * Shows one preview image per KioskDetailDto, sized relative to the screen. getView works out a
 * maximum height from the current display and lets getThumbView reuse or build an ImageView. It
 * then decodes the item's preview file at that height through BitmapUtil. Item ids come from each
 * item's paper id and are reported stable.
 */
package be.pellatix.red.mobile.android.ipaper.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.dto.KioskDetailDto;
import be.pellatix.red.mobile.android.ipaper.util.BitmapUtil;
import be.pellatix.red.mobile.android.ipaper.util.ScreenUtil;

import java.util.List;

public final class KioskDetailThumbAdapter extends BaseAdapter {

    private final Context context;

    private final List<KioskDetailDto> books;

    public KioskDetailThumbAdapter(final Context context, final List<KioskDetailDto> books) {
        this.context = context;
        this.books = books;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(final int i) {
        return getKioskDetailDto(i);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(final int i) {
        return getKioskDetailDto(i).getPaperId();
    }

    @Override
    public View getView(final int i, final View convertView, final ViewGroup viewGroup) {
        final KioskDetailDto paper = getKioskDetailDto(i);
        // Example: on a display 1000 px tall, maxHeight is 400, and the float result is truncated
        // toward zero.
        final int maxHeight = (int) (ScreenUtil.getCurrentHeight(ScreenUtil.getDisplay(context)) / 2.5f);
        final ImageView thumbImage = getThumbView(convertView, maxHeight);

        // The bitmap is decoded again on every bind, on the calling thread, even when the view was
        // recycled.
        thumbImage.setImageBitmap(BitmapUtil.decodeSampledBitmap(paper.getPreviewPath(), maxHeight));
        return thumbImage;
    }

    private ImageView getThumbView(final View convertView, final int maxHeight) {
        final ImageView thumbImage;
        // check if some other imageview can be recycled, otherwise create a new one
        if (convertView != null) {
            // A recycled view is cast straight to ImageView and keeps the max height, padding and
            // layout params it got when it was first built here.
            thumbImage = (ImageView) convertView;
        } else {
            thumbImage = new ImageView(context);

            thumbImage.setAdjustViewBounds(true);
            thumbImage.setMaxHeight(maxHeight);
            thumbImage.setPadding(5, 5, 5, 5);
            // Layout params of the AbsListView kind match the list or grid parent this adapter
            // fills, and fix each row's height at maxHeight.
            thumbImage.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, maxHeight));
            thumbImage.setBackgroundResource(R.color.pub_thumb_background_color);
        }
        return thumbImage;
    }

    private KioskDetailDto getKioskDetailDto(final int i) {
        return books.get(i);
    }
}

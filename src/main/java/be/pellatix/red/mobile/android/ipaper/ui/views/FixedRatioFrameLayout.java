/*
 * Sizes the frame to the width its parent offers while keeping a fixed height-to-width ratio,
 * capped at a given maximum size.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class FixedRatioFrameLayout extends FrameLayout {

    private final int width;
    private final int height;

    public FixedRatioFrameLayout(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);

        float ratio = (float) this.height / this.width;
        // For a 300x200 frame offered 600px: ratio 0.667, height min(400, 200) = 200 and width
        // min(600, 300) = 300. Offered 150px, it gets 150x100. The parent's height spec is
        // ignored.
        int calculatedHeight = Math.min((int) (originalWidth * ratio), this.height);
        int calculatedWidth = Math.min(originalWidth, this.width);

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
    }
}

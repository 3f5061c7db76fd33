package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a progress of 0 to 100 as a pie that fills clockwise from the top, inside a ring.
 */
public class PieProgressButton extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public PieProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundPaint.setColor(0x80000000);
        piePaint.setColor(Color.WHITE);
    }

    /**
     * @param progress percentage, 0 to 100
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        final float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        // A square centred in the view; the pie leaves a ring of a tenth of its size free.
        final float left = getPaddingLeft() + (width - size) / 2;
        final float top = getPaddingTop() + (height - size) / 2;
        bounds.set(left, top, left + size, top + size);
        canvas.drawOval(bounds, backgroundPaint);
        final float ring = size / 10;
        bounds.inset(ring, ring);
        canvas.drawArc(bounds, -90, 360f * progress / 100, true, piePaint);
    }
}

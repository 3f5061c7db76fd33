/*
 * A ScrollView that feeds every touch to a scale detector but lets only events without exactly two
 * pointers reach normal scrolling. When a two-finger gesture shrinks the finger span below half
 * its starting size, the listener is told once per pinch.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ScrollView;

import be.pellatix.red.mobile.android.ipaper.receiver.OnPinchListener;

import mobi.zennotix.android.common.utils.Log;

/**
 * Custom subclass of the ScrollView.
 * Scrolling works as usual, but two-finger events are not passed on to the ScrollView and a pinch-out
 * movement is reported to the {@link OnPinchListener}.
 */
public class PinchScrollView extends ScrollView {

    private ScaleGestureDetector mDetector;

    // Notified when a pinch-out is detected
    private OnPinchListener onPinchListener;

    /**
     * This is the product of the detector's step factors since the pinch began, and it is reset to
     * 1 when each pinch begins.
     */
    private float mScaleFactor = 1.f;

    private boolean handledPinch;

    public PinchScrollView(final Context context) {
        super(context);
        this.setupView();
    }

    public PinchScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setupView();
    }

    public PinchScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.setupView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = this.mDetector.onTouchEvent(ev);

        // Two-finger events return the detector's result and never reach the ScrollView, so they
        // cannot scroll it.
        if (ev.getPointerCount() != 2) {
            try {
                result = super.dispatchTouchEvent(ev);
            } catch (final IllegalArgumentException argumentException) {
                Log.e(getClass().getSimpleName(), argumentException.getMessage());
                result = false;
            }
        }

        return result;
    }

    private void setupView() {

        //Instantiate a ScaleGestureDetector
        this.mDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                PinchScrollView.this.mScaleFactor *= detector.getScaleFactor();
                boolean result = true;

                // Example: steps of 0.8, 0.7 and 0.85 give 0.476, which is below 0.5, so the
                // listener is called. The listener must be set before such a pinch, because it is
                // called without a null check.
                if (mScaleFactor < 0.5) {
                    if (!handledPinch) {
                        onPinchListener.pinchedOut();
                        // Returning false on this step keeps the detector's previous span as its
                        // reference.
                        result = false;
                        handledPinch = true;
                    }
                }

                return result;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScaleFactor = 1.f;
                handledPinch = false;
                return super.onScaleBegin(detector);
            }

        });
    }

    public void setOnPinchListener(OnPinchListener onPinchListener) {
        this.onPinchListener = onPinchListener;
    }
}

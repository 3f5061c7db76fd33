/*
 * Decides when a horizontal drag on the current page should turn pages instead of panning the
 * page. onInterceptTouchEvent finds the current page's pan-zoom view through the adapter and asks
 * which direction it allows. A drag toward a side that is allowed alone is taken only when the
 * previous gesture already ended with that same direction allowed; interceptedForDirection carries
 * that across gestures. A mostly vertical drag is left to the page for the rest of the gesture,
 * and onTouchEvent reports a tap to the activity when a touch ends on the exact screen pixel where
 * it began.
 */
package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import be.pellatix.red.mobile.android.ipaper.ui.PagesActivity;
import be.pellatix.red.mobile.android.ipaper.ui.fragments.PagesFragment;
import be.pellatix.red.mobile.android.ipaper.ui.views.panzoomview.PanZoomView;

import mobi.zennotix.android.common.utils.Log;

/**
 * Extending the {@link ViewPager} so the pages can only be swiped when the current page allows scrolling in that direction.
 */
public class PagesViewPager extends ViewPager {

    /**
     * A move counts for a right swipe only when the finger travels more than 3 pixels leftwards.
     */
    private static final int TAP_MARGIN = 3;
    // Holds a reference to the PagesActivity
    private PagesActivity pagesActivity;
    // For pinch events
    private ScaleGestureDetector mScaleDetector;

    // TAPPING: initialized in onTouchEvent
    private Point tappedLocation;

    // HORIZONTAL SCROLLING
    private Float x;
    /**
     * x and y hold where the current single-finger gesture went down; x is cleared when the
     * gesture ends.
     */
    private Float y;
    /**
     * Paging touch slop in pixels. A drag must move at least this far sideways before any page
     * turn, and twice this far vertically to count as vertical.
     */
    private int mTouchSlop;
    /**
     * Stays set from the first vertical move until the next ACTION_DOWN, so a vertical drag cannot
     * turn the page even if it later drifts sideways.
     */
    private boolean scrollingVertically;
    /**
     * The direction the page allowed when the last gesture ended. It is set to null whenever the
     * pager intercepts, so each remembered direction allows one page turn.
     */
    private PanZoomView.Direction interceptedForDirection;

    public PagesViewPager(Context context) {
        super(context);
        // Pages are laid out with a 20 pixel gap between them.
        setPageMargin(20);
    }

    public PagesViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setPageMargin(20);
    }

    public void initViewPager(final PagesActivity pagesActivity) {
        this.pagesActivity = pagesActivity;
        // initViewPager must run before any touch reaches this view, because both touch handlers
        // use the detector and activity set here.
        this.mScaleDetector = new ScaleGestureDetector(pagesActivity, new PagesViewPager.ScaleListener());

        final ViewConfiguration configuration = ViewConfiguration.get(this.getContext());

        this.mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        boolean result = false;
        try {
            // Check if and what kind of pinch action was performed
            this.mScaleDetector.onTouchEvent(event);

            final PagesFragment pagesFragment = ((PagesActivity.PagesAdapter) this.getAdapter()).getPagesFragment(getCurrentItem());

            if (pagesFragment == null || pagesFragment.getPanZoomView() == null) {
                return super.onInterceptTouchEvent(event);
            }

            // While the page reports itself invalid, the pager takes every event and the page gets
            // none.
            if (pagesFragment.getPanZoomView().isInvalid()) {
                return true;
            }

            // Multi-finger events are never intercepted, which leaves them to the page.
            if (event.getPointerCount() <= 1) {
                final float newx = MotionEventCompat.getX(event, MotionEventCompat.getActionIndex(event));
                final float newy = MotionEventCompat.getY(event, MotionEventCompat.getActionIndex(event));

                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    this.x = newx;
                    this.y = newy;
                    this.scrollingVertically = false;
                    // The default handler still sees ACTION_DOWN, so it has a start point if a
                    // later move is intercepted.
                    result = super.onInterceptTouchEvent(event);
                } else {
                    final PanZoomView.Direction allowedDirectionToScroll = pagesFragment.getPanZoomView().getAllowedDirectionToScroll();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        // Because the direction is remembered only at the end of a gesture, the
                        // swipe that pans a page to its edge stops there, and the next swipe in
                        // that direction turns the page.
                        this.interceptedForDirection = allowedDirectionToScroll;

                        this.x = null;
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        if (this.scrollingVertically
                                || Math.abs(this.y - newy) >= this.mTouchSlop * 2) {
                            this.scrollingVertically = true;
                        } else if (Math.abs(this.x - newx) < this.mTouchSlop) {
                        } else if (allowedDirectionToScroll == PanZoomView.Direction.BOTH) {
                            // Example with a slop of 16: down at x 100, move to 80. The sideways
                            // travel is 20, the left test (80 > 100) fails, the right test (-20 <
                            // -3) passes, and the page turns.
                            result = tryInterceptLeft(newx, false) || tryInterceptRight(newx, false);

                        } else if (allowedDirectionToScroll == PanZoomView.Direction.RIGHT) {
                            result = tryInterceptRight(newx, true);

                        } else if (allowedDirectionToScroll == PanZoomView.Direction.LEFT) {
                            result = tryInterceptLeft(newx, true);

                        } else if (allowedDirectionToScroll == PanZoomView.Direction.NONE) {
                            // A page that allows neither side drops any remembered direction.
                            this.interceptedForDirection = null;
                        }
                    }
                }
            }
        } catch (final IllegalArgumentException argumentException) {
            // The event is then treated as not intercepted, unless result was set before the
            // throw.
            Log.e(getClass().getSimpleName(), argumentException.getMessage());
        }
        return result;

    }

    private boolean tryInterceptRight(final float newx,
                                      final boolean checkOnlyIfItsCurrentDirection) {
        final float dx = newx - this.x;
        // Needs a leftward move of more than TAP_MARGIN pixels: from x 100, a move to 96 passes
        // (dx -4) but a move to 97 does not (dx -3).
        return tryIntercept(-TAP_MARGIN > dx,
                checkOnlyIfItsCurrentDirection, PanZoomView.Direction.RIGHT);
    }

    private boolean tryInterceptLeft(final float newx, final boolean checkOnlyIfItsCurrentDirection) {
        // Any rightward move counts here, with no margin.
        return tryIntercept(newx > this.x, checkOnlyIfItsCurrentDirection, PanZoomView.Direction.LEFT);
    }

    private boolean tryIntercept(final boolean toTest,
                                 final boolean checkOnlyIfItsCurrentDirection, final PanZoomView.Direction direction) {
        // Succeeds when the move test passes and either the check is unconditional or the
        // remembered direction matches.
        if (toTest) {
            if (!checkOnlyIfItsCurrentDirection) {
                this.interceptedForDirection = null;
                return true;
            } else if (this.interceptedForDirection == direction) {
                this.interceptedForDirection = null;
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------
    // ------ EVENTS
    // ------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        boolean result = false;
        try {
            // When down, cache position so we can use ACTION_UP for tracking.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                this.tappedLocation = new Point((int) ev.getRawX(), (int) ev.getRawY());
            } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && this.tappedLocation != null) {

                // If position during up has changed, it wasn't a tap.
                if (this.tappedLocation.equals((int) ev.getRawX(), (int) ev.getRawY())) {
                    // The up event must land on the same whole pixel as the down event; a move of
                    // even one pixel is not a tap. The event goes on to the default handler either
                    // way.
                    this.pagesActivity.articleTapped(ev);
                }
            }

            // Delegate to super.
            result = super.onTouchEvent(ev);
        } catch (final Throwable t) {
            // Any error, including one from the activity's tap handling, is logged, and the event
            // is reported as not handled.
            Log.e(getClass().getSimpleName(), "Error while handling a touch event", t);
        }

        return result;
    }

    // ------------------------------------------------------------------------------
    // LISTENERS
    // ------------------------------------------------------------------------------

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }
    }

}

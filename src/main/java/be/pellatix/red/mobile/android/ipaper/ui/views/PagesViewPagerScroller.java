package be.pellatix.red.mobile.android.ipaper.ui.views;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import java.lang.reflect.Field;

import mobi.zennotix.android.common.utils.Log;

/**
 * Can be attached to a viewPager so you can alter the speed when swiping through the ViewPager in code
 */
public class PagesViewPagerScroller extends Scroller {

    /**
     * The scroll duration in milliseconds used for every scroll except jumps.
     */
    private static final int DEFAULT_DURATION = 250;

    private int mDuration;
    private ViewPager viewPager;

    public PagesViewPagerScroller(Activity context, ViewPager mPager) {
        super(context);
        mDuration = DEFAULT_DURATION;
        viewPager = mPager;
    }

    /**
     * Set the new duration of the horizontal scroller
     */
    private void setFixedDuration(int duration) {
        mDuration = duration;
    }

    // The requested duration is ignored; the fixed duration is always used
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // A jump sets mDuration to 0, so the page lands without a visible animation.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    /**
     * Jump to the next page
     */
    public void jumpToNext() {
        // Jump to next page
        jumpToPosition(viewPager.getCurrentItem() + 1);
    }

    public void jumpToPrevious() {
        // Jump to previous page
        jumpToPosition(viewPager.getCurrentItem() - 1);
    }

    /**
     * Tell the viewPager to jump to a certain position
     *
     * @param currentItemPosition The position to jump to
     */
    public void jumpToPosition(int currentItemPosition) {
        // Set viewpager scroller speed
        setViewPagerSpeedToInstant();
        // Change the selected viewpager fragment item
        viewPager.setCurrentItem(currentItemPosition);
        // Set ViewPager scroll speed back to default animation speed
        setViewPagerSpeedToDefault();
    }

    /**
     * Set the viewPager scroller speed to zero in order to avoid any animation
     */
    private void setViewPagerSpeedToInstant() {
        // A zero duration makes setCurrentItem land on the page immediately.
        setViewPagerDuration(0);
    }

    /**
     * Set the viewpager scroller speed back to the default speed
     */

    private void setViewPagerSpeedToDefault() {
        // Restored right after the jump, so user swipes animate over 250 ms again.
        setViewPagerDuration(DEFAULT_DURATION);
    }

    private void setViewPagerDuration(int duration) {
        Field mScroller;
        try {
            // Each call installs this scroller into the pager's private mScroller field. If the
            // field is missing, the error is only logged and the pager keeps its own scroller.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            // The duration changes before the reflective set, so it stays changed even if
            // installing the scroller fails.
            setFixedDuration(duration);
            mScroller.set(viewPager, this);
        } catch (Exception exception) {
            Log.e("Builder", "Exception while setting viewpager speed", exception);
        }
    }

}

/*
 * Wraps one PublisherAdView in a RelativeLayout: bindData builds and loads it from the size, unit
 * id and extras that subclasses derive from the bound item, and onDetachedFromWindow destroys it.
 * Ad listener callbacks drive showAdView and hideAdView. These add or remove the ad, toggle the
 * parent of ad_container when the layout has one, animate scale and alpha when SDKUtils allows,
 * and report to an OnAdVisibilityChangedListener. The isVisible and isLeaderBoard flags feed the
 * margin getters, so bottom padding and the ad's top margin are recomputed whenever either flag
 * changes.
 */
package mobi.zennotix.pellatix.common.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import mobi.zennotix.pellatix.common.R;
import mobi.zennotix.pellatix.common.utils.SDKUtils;

/**
 * T is the item type given to bindData and forwarded to every abstract getter, so a subclass can
 * choose size, unit and targeting per item.
 */
public abstract class AbstractAdView<T> extends RelativeLayout {

    /*
     * Custom targeting.
     */
    private static final String DEVICE_ID = "deviceid";

    /**
     * Null until the first bindData, and set back to null on detach or when bindData sees changed
     * ad parameters.
     */
    protected PublisherAdView adView;
    private OnAdVisibilityChangedListener listener;
    /**
     * Set true only in showAdView's no-container branch and false in hideAdView; it gates the
     * bottom padding in getMarginBottom.
     */
    private boolean isVisible;
    private boolean isLeaderBoard;
    /**
     * Action bar height in pixels from the current theme, or 0 when the theme does not define it.
     */
    protected int totalBarHeight;
    protected int padding;
    /**
     * The "positie" extra of the request last loaded, compared by bindData to decide whether the
     * ad must be rebuilt.
     */
    private String position = "";

    /**
     * Null when the inflated layout has no ad_container, in which case the ad is added directly to
     * this view.
     */
    private ViewGroup adViewParent;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public AbstractAdView(Context context) {
        super(context);
        // Inflation must precede findViewById below. An override of getLayoutResourceId is called
        // here, before the subclass constructor body has run.
        inflate(context, getLayoutResourceId(), this);

        this.adViewParent = (ViewGroup) findViewById(R.id.ad_container);

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        // getDimension returns pixels as a float, truncated here; for example 56.7 becomes 56.
        totalBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // adView is null until bindData() has run, and again once it is destroyed here.
        if (adView != null) {
            // Destroy and null so that a later bindData after reattaching builds and loads a fresh
            // ad view.
            adView.destroy();
            removeAdViewFromItsContainer();
            adView = null;
        }
    }

    /**
     * Set {@link AbstractAdView.OnAdVisibilityChangedListener}.
     *
     * @param listener listener.
     */
    public void setOnAdVisibilityChangedListener(OnAdVisibilityChangedListener listener) {
        this.listener = listener;
    }

    public int getMarginTop() {
        // For example, with a 32 px padding resource and a 56 px action bar, a leaderboard gets 88
        // px and any other ad 32 px.
        int topMargin = getResources().getDimensionPixelSize(R.dimen.common_padding_xxlarge);
        if (isLeaderBoard) {
            topMargin += totalBarHeight;
        }
        return topMargin;
    }

    public int getMarginBottom() {
        // Non-zero only while the ad is a visible leaderboard, so a hidden ad leaves no empty
        // strip below it.
        return isLeaderBoard && isVisible ? getResources().getDimensionPixelSize(R.dimen.common_padding_xxlarge) : 0;
    }

    /**
     * Acts as a setter despite its name, and reapplies padding and top margin at once to an ad
     * that is already laid out.
     */
    public void isLeaderBoard(boolean isLeaderBoard) {
        this.isLeaderBoard = isLeaderBoard;
        setPadding(0, 0, 0, getMarginBottom());

        if (adView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
            if (params != null) {
                params.topMargin = getMarginTop();

                adView.setLayoutParams(params);
            }
        }
    }

    /**
     * Get the layout resource id of this ad view.
     *
     * @return the layout resource id.
     */
    public int getLayoutResourceId() {
        return R.layout.listitem_ad_view;
    }

    /**
     * Bind data to this view.
     *
     * @param data the data.
     */
    public void bindData(T data) {

        // A non-null result switches to multi-size mode, where the width and height check below is
        // skipped.
        AdSize[] adSizes = getAdSizes(data);

        // With a fixed size, the ad is rebuilt when width, height, unit id or position differs
        // from the current one; for example, binding a 320x50 item after a 300x250 one destroys
        // the old ad. With multi-size it is never rebuilt here.
        if (adSizes == null && adView != null && (getAdWidth(data) != adView.getAdSize().getWidth() || getAdHeight(data) != adView.getAdSize().getHeight() || !adView.getAdUnitId().equals(getAdUnitId(data)) || !position.equals(getAdPosition(data)))) {

            // Remove old view.
            removeAdViewFromItsContainer();
            adView.destroy();
            adView = null;
            // The old ad is gone, so the listener learns the slot is now empty before the new ad
            // loads.
            if (listener != null)
                listener.onAdVisibilityChanged(false);
        }

        // True on the first bind, after detaching, or after the rebuild above; otherwise the
        // current ad keeps running and nothing is reloaded.
        if (adView == null) {

            adView = new PublisherAdView(getContext());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed load collapses the view with animation.
                    hideAdView(true);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Show ad view.
                    showAdView();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Forwards to this class's overridable hook, which does nothing by default.
                    AbstractAdView.this.onAdOpened();
                }
            });

            // Multi-size takes precedence; otherwise a single AdSize is built from getAdWidth and
            // getAdHeight.
            if (adSizes != null)
                adView.setAdSizes(adSizes);
            else
                adView.setAdSizes(new AdSize(getAdWidth(data), getAdHeight(data)));

            adView.setAdUnitId(getAdUnitId(data));

            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
            Bundle extras = getAdExtras(data);
            // The advertising id is added only when the subclass supplies an extras bundle, and a
            // null or empty id is skipped.
            if (extras != null) {
                String advertisingId = getAdvertisingId();
                if (!TextUtils.isEmpty(advertisingId)) {
                    extras.putString(DEVICE_ID, advertisingId);
                }
                AdMobExtras adMobExtras = new AdMobExtras(extras);
                builder.addNetworkExtras(adMobExtras);
            }
            // Taken from the same bundle the request uses, or "" without extras, so the next
            // bindData can compare positions.
            position = positionOf(extras);

            // Custom targeting is added only when a subclass overrides getSegment to return
            // non-null.
            String segment = getSegment();
            if (segment != null) {
                builder.addCustomTargeting("ksg", getSegment());
            }

            adView.loadAd(builder.build());
        }
    }

    /**
     * Hook for subclasses; the default null adds no segment targeting.
     */
    public String getSegment() {
        return null;
    }

    /**
     * Hook for subclasses; the default null makes bindData use the single width and height size.
     */
    public AdSize[] getAdSizes(T data) {
        return null;
    }

    /**
     * Called when an ad is opened.
     */
    public void onAdOpened() {

    }

    /**
     * Get the advertising id of this device.
     *
     * @return the id.
     */
    public abstract String getAdvertisingId();

    /**
     * Get the ad extras for customized ad targeting.
     *
     * @param data data.
     * @return the bundle.
     */
    public abstract Bundle getAdExtras(T data);

    /**
     * Get the ad width.
     *
     * @return the width.
     */
    public abstract int getAdWidth(T data);

    /**
     * Get the ad height.
     *
     * @return the height.
     */
    public abstract int getAdHeight(T data);

    /**
     * Get the unit ad id.
     *
     * @return the id.
     */
    public abstract String getAdUnitId(T data);

    /**
     * Calls getAdExtras again, so the comparison in bindData uses a freshly built bundle.
     */
    private String getAdPosition(T data) {
        return positionOf(getAdExtras(data));
    }

    /**
     * The "positie" extra, or "" without extras or without that extra.
     */
    private static String positionOf(Bundle extras) {
        // For example, extras holding positie "top" give "top", and null extras give "".
        return extras != null ? extras.getString("positie", "") : "";
    }

    /**
     * The ad is added to ad_container when the layout has one, otherwise to this view.
     */
    private void removeAdViewFromItsContainer() {
        (adViewParent != null ? adViewParent : this).removeView(adView);
    }

    /**
     * With animated false the view collapses at once instead of animating.
     */
    private void hideAdView(boolean animated) {
        isVisible = false;
        // isVisible is cleared first so that getMarginBottom returns 0 for the new padding.
        setPadding(0, 0, 0, getMarginBottom());

        // Hides the container's parent, so the whole ad block leaves the layout.
        if (adViewParent != null) {
            ((ViewGroup) adViewParent.getParent()).setVisibility(View.GONE);

        }
        if (listener != null)
            listener.onAdVisibilityChanged(false);

        //hide view
        if (SDKUtils.areAnimationsAvailable()) {
            if (!animated) {
                // Scaling this whole view to zero height collapses the slot, and the zero alpha
                // hides the ad itself.
                setScaleY(0.0f);
                adView.setAlpha(0.0f);
            } else {
                animate().scaleY(0.0f);
                adView.animate().alpha(0.0f);
            }

        }
        removeView(adView);
    }

    /**
     * Show the ad view.
     */
    private void showAdView() {
        // Show ad view.
        if (adViewParent != null) {
            ((ViewGroup) adViewParent.getParent()).setVisibility(View.VISIBLE);

        }
        // New params centred horizontally, built for each show and used by whichever parent
        // receives the ad.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // Only an ad without a parent is added. A later onAdLoaded for an ad still attached
        // changes nothing.
        if (adView.getParent() == null) {

            if (SDKUtils.areAnimationsAvailable()) {
                // Start collapsed and transparent so the animation below grows and fades the ad
                // in.
                setScaleY(0.0f);
                adView.setAlpha(0.0f);
            }

            if (adViewParent != null) {
                adViewParent.addView(adView, params);
            } else {

                // Only this branch marks the ad visible and applies the leaderboard padding and
                // top margin.
                isVisible = true;
                setPadding(0, 0, 0, getMarginBottom());

                params.topMargin = getMarginTop();

                addView(adView, params);
            }

            if (SDKUtils.areAnimationsAvailable()) {
                // The visible callback is sent only from the end of this animation.
                animate().scaleY(1.0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listener != null)
                            listener.onAdVisibilityChanged(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                adView.animate().alpha(1.0f);
            }
        }
    }

    /**
     * Receives true once the show animation ends and false whenever the ad is hidden or replaced.
     */
    public interface OnAdVisibilityChangedListener {
        void onAdVisibilityChanged(boolean visible);
    }
}

/*
 * Describes a swipe interstitial ad with an id and the number of swipes after which it is shown.
 * It reports itself as an ad, sends impression and click events through TrackingUtil, and writes
 * its id, swipe count and inherited materials to a Parcel so it can be rebuilt with the same
 * values.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.os.Parcel;
import android.os.Parcelable;

import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

public final class SwipeInterstitialDto extends AdDto implements ArticleViewElement {

    /**
     * Our id
     */
    private long id;

    /**
     * Number of swipes after which this interstitial is shown
     */
    private int afterSwipe;

    public SwipeInterstitialDto(long id, int afterSwipe) {
        // The two strings are the landscape and portrait timing labels handed to AdDto.
        super("landscape swipeInterstitial leestijd", "portrait swipeInterstitial leestijd");
        this.id = id;
        this.afterSwipe = afterSwipe;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void doTrackInterstitialClicked(boolean isLandscape) {
        TrackingUtil.trackAds("SwipeInterstitial click", isLandscape);
    }

    public int getAfterSwipe() {
        return afterSwipe;
    }

    @Override
    public boolean isAd() {
        return true;
    }

    @Override
    public void trackView(boolean landscape) {
        TrackingUtil.trackAds("SwipeInterstitial impression", landscape);
    }

    @Override
    public void trackOpenedByTapping() {
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(afterSwipe);
        // The length goes before the typed array, and both follow the id and swipe count, where
        // parcelToMaterials picks them up.
        dest.writeInt(materials.length);
        dest.writeTypedArray(materials, flags);
    }

    public static final Parcelable.Creator<SwipeInterstitialDto> CREATOR = new Parcelable.Creator<SwipeInterstitialDto>() {
        @Override
        public SwipeInterstitialDto createFromParcel(Parcel in) {
            return new SwipeInterstitialDto(in);
        }

        @Override
        public SwipeInterstitialDto[] newArray(int size) {
            return new SwipeInterstitialDto[size];
        }
    };

    private SwipeInterstitialDto(Parcel parcel) {
        // Java evaluates these arguments left to right, so the long id is read before the int
        // swipe count, matching the write order.
        this(parcel.readLong(), parcel.readInt());
        parcelToMaterials(parcel);
    }
}

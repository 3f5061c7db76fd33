/*
 * Models a kiosk paper detail that extends PaperDto with a preview path, a large-update flag, a
 * validating flag and a book id. It satisfies the PageViewElement contract with fixed results: it
 * is never an ad or selected. The unique id, footer and fragment are null, and both tracking
 * methods do nothing. Callers must handle those nulls. It is parcelled as the base fields followed
 * by its own four.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;

import java.util.ArrayList;

public final class KioskDetailDto extends PaperDto implements PageViewElement {

    private final String previewPath;
    private boolean largeUpdateAvailable;
    private boolean validating;
    /**
     * Reported by getId instead of the paper id held by the base class.
     */
    private long bookId;

    public KioskDetailDto(long paperId, boolean paperAvailableInKiosk, long dmzPaperId, String zoneCode, String zoneName, int sectionId,
            Long parentPaperId, long bookId, String previewPath, int downloadState, long firstPageId, boolean largeUpdateAvailable, String pubName,
            String productId, long pubDateInMs) {
        super(paperId, dmzPaperId, zoneCode, productId, pubName, firstPageId, paperAvailableInKiosk, downloadState, zoneName, sectionId,
                parentPaperId, pubDateInMs);
        this.bookId = bookId;
        this.previewPath = previewPath;
        this.largeUpdateAvailable = largeUpdateAvailable;
        // validating is not a constructor argument; every new instance starts as not validating.
        this.validating = false;
    }

    /**
     * Returns the book id, not the paper id, so any element comparison by getId uses the book.
     */
    public long getId() {
        return bookId;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    /**
     * Gives the preview path as a "file:" URI string, for example "/p/1.png" becomes
     * "file:/p/1.png".
     */
    public String getPicassoPreviewPath() {
        return "file:" + previewPath;
    }

    public boolean isLargeUpdateAvailable() {
        return largeUpdateAvailable;
    }

    public void setLargeUpdateAvailable(boolean largeUpdateAvailable) {
        this.largeUpdateAvailable = largeUpdateAvailable;
    }

    public boolean isValidating() {
        return validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    @Override
    public boolean isAd() {
        return false;
    }

    /**
     * Always null; callers that key elements by unique id get no key for this element.
     */
    @Override
    public String getUniqueId() {
        return null;
    }

    /**
     * Returns false for any id, so this element is never marked selected.
     */
    @Override
    public boolean isSelected(String uniqueId) {
        return false;
    }

    /**
     * Left empty, so no reading time is reported for this element.
     */
    @Override
    public void trackElapsedTime(boolean landscapeMode, boolean afterRotation, TimerUtil.Timer timer) {

    }

    /**
     * Left empty, so showing this element sends no view event.
     */
    @Override
    public void trackView(boolean isLandscape) {

    }

    /**
     * Always null; no footer text is produced for this element.
     */
    @Override
    public String getFooterString(String pubDate, RString res, Context context) {
        return null;
    }

    /**
     * Always null; the caller must supply its own fragment for this position.
     */
    @Override
    public Fragment createFragment(int position, ArrayList<SectionDto> sections, ArrayList<ViewElement> pageViewElements) {
        return null;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KioskDetailDto createFromParcel(Parcel in) {
            return new KioskDetailDto(in);
        }

        public KioskDetailDto[] newArray(int size) {
            return new KioskDetailDto[size];
        }
    };

    public final int describeContents() {
        return 0;
    }

    /**
     * Written after the base fields: the preview path, then two flags as bytes 1 or 0, then the
     * book id. The Parcel constructor reads them in this order.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(previewPath);
        dest.writeByte((byte) (largeUpdateAvailable ? 1 : 0));
        dest.writeByte((byte) (validating ? 1 : 0));
        dest.writeLong(bookId);
    }

    /**
     * fillPaper reads the base part first, matching the super.writeToParcel call that writes it.
     */
    private KioskDetailDto(Parcel parcel) {
        fillPaper(parcel);
        previewPath = parcel.readString();
        // Only the byte 1 counts as true, which matches the 1 or 0 written for each flag.
        largeUpdateAvailable = parcel.readByte() == 1;
        validating = parcel.readByte() == 1;
        bookId = parcel.readLong();
    }


}

/*
 * Presents a left page and an optional right page as one PageViewElement, so the pager can handle
 * the pair as a single item. Identity comes from the left page, selection matches either page, and
 * the paper id falls back from left to right. The spread builds its footer, sends its own tracking
 * events, round-trips through a Parcel, and hands itself to PagesFragment when a fragment is
 * needed.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.ui.fragments.PagesFragment;
import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.util.ArrayList;

public class SpreadDto implements PageViewElement {

    private final PageDto leftPage;
    /**
     * Stays null after the one-argument constructor, and the methods below treat null as a
     * single-page spread.
     */
    private PageDto rightPage;

    public SpreadDto(PageDto leftPage, PageDto rightPage) {
        this.leftPage = leftPage;
        this.rightPage = rightPage;
    }

    public SpreadDto(PageDto leftPage) {
        this.leftPage = leftPage;
    }

    public PageDto getLeftPage() {
        return leftPage;
    }

    public PageDto getRightPage() {
        return rightPage;
    }

    public boolean hasRightPage() {
        return (getRightPage() != null);
    }

    @Override
    public boolean isAd() {
        return false;
    }

    @Override
    public String getUniqueId() {
        // Only the left page's id is used here, though isSelected also matches the right page's
        // id.
        return getLeftPage().getUniqueId();
    }

    @Override
    public boolean isSelected(String uniqueId) {
        // The private helper skips a missing page, so a single-page spread matches only its left
        // page.
        return isSelected(leftPage, uniqueId) || isSelected(rightPage, uniqueId);
    }

    private boolean isSelected(PageViewElement viewElement, String uniqueId) {
        return ((viewElement != null) && (viewElement.isSelected(uniqueId)));
    }

    @Override
    public String getFooterString(final String pubDate, final RString res, final Context context) {
        // For example, pages 4 and 5 give the date followed by " - p. 4 & 5", and a lone page 4
        // ends at " - p. 4".
        String pageNrString = pubDate + " - p. " + leftPage.getPageNr();
        if (rightPage != null) {
            pageNrString += " & " + rightPage.getPageNr();
        }

        return pageNrString;
    }

    @Override
    public void trackView(boolean inLandscapeMode) {
        TrackingUtil.trackPageEvent("landscape swipen naar nieuwe pagina in pagina view", "" + leftPage.getPageNr());
    }

    @Override
    public void trackElapsedTime(boolean landscapeMode, boolean afterRotation, TimerUtil.Timer timer) {
        TrackingUtil.trackTiming("landscape pagina leestijd", timer.getElapsedSeconds());
    }

    @Override
    public boolean isValidating() {
        return false;
    }

    @Override
    public void setValidating(boolean enabled) {}

    @Override
    public long getPaperId() {
        // Constants.UNKNOWN_LONG is returned only when both pages are null.
        return leftPage != null ? leftPage.getPaperId() : rightPage != null ? rightPage.getPaperId() : Constants.UNKNOWN_LONG;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the pages back in this same order, and a null right page is
        // written and read back as null, so single-page spreads keep their shape.
        dest.writeParcelable(leftPage, flags);
        dest.writeParcelable(rightPage, flags);
    }

    public static final Parcelable.Creator<SpreadDto> CREATOR = new Parcelable.Creator<SpreadDto>() {

        @Override
        public SpreadDto createFromParcel(Parcel in) {
            return new SpreadDto(in);
        }

        @Override
        public SpreadDto[] newArray(int size) {
            return new SpreadDto[size];
        }
    };

    private SpreadDto(Parcel parcel) {
        leftPage = parcel.readParcelable(PageDto.class.getClassLoader());
        rightPage = parcel.readParcelable(PageDto.class.getClassLoader());
    }

    // Fragment

    @Override
    public Fragment createFragment(int position, ArrayList<SectionDto> sections,
                                   ArrayList<ViewElement> pageViewElements) {
        // The spread itself, not a single page, is handed to PagesFragment along with the section
        // and element lists.
        return PagesFragment.newInstance(this, sections, pageViewElements);
    }

}

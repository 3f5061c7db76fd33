/*
 * Carries the metadata of one newspaper article (ids, titles, intro, author, location, page,
 * section, url, page index) as a Parcelable. It also reports article analytics through
 * TrackingUtil. Tracking labels depend on orientation, and every view event sends the section and
 * the article itself.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.os.Parcel;
import android.os.Parcelable;

import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

public class ArticleDto implements ArticleViewElement {

    /**
     * Rebuilds instances through the private Parcel constructor, which must read fields in the
     * exact order writeToParcel writes them.
     */
    public static final Parcelable.Creator<ArticleDto> CREATOR = new Parcelable.Creator<ArticleDto>() {
        public ArticleDto createFromParcel(Parcel in) {
            return new ArticleDto(in);
        }

        public ArticleDto[] newArray(int size) {
            return new ArticleDto[size];
        }
    };
    private final long id;
    private final long pageId;
    private final String topTitle;
    private final String title;
    private final String intro;
    private final String author;
    private final String location;
    private final int pageNumber;
    private final String section;
    /**
     * url and pageIndex are not final, but nothing in this class changes them after construction.
     */
    private String url;
    private int pageIndex;

    public ArticleDto(long id, long pageId, String topTitle, String title, String intro, String author, String location, int pageNumber,
            String section, String url, int pageIndex) {
        this.id = id;
        this.pageId = pageId;
        this.topTitle = topTitle;
        this.title = title;
        this.intro = intro;
        this.author = author;
        this.location = location;
        this.pageNumber = pageNumber;
        this.section = section;
        this.url = url;
        this.pageIndex = pageIndex;
    }

    public long getId() {
        return id;
    }

    public long getPageId() {
        return pageId;
    }

    public String getTopTitle() {
        return topTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getAuthor() {
        return author;
    }

    public String getLocation() {
        return location;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getSection() {
        return section;
    }

    public String getUrl() {
        return url;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public boolean isAd() {
        return false;
    }

    @Override
    public void trackElapsedTime(boolean landscapeMode, boolean afterRotation, TimerUtil.Timer timer) {
        // The afterRotation flag is ignored here: unlike AdDto, every call reports the elapsed
        // seconds under the label for the orientation given.
        if (landscapeMode) {
            TrackingUtil.trackTiming("landscape artikel leestijd", timer.getElapsedSeconds());
        } else {
            TrackingUtil.trackTiming("portrait artikel leestijd", timer.getElapsedSeconds());
        }
    }

    /**
     * Reports the article view under a label chosen by orientation, passing the section so views
     * can be grouped by it.
     */
    @Override
    public void trackView(boolean isLandscape) {
        if (isLandscape) {
            TrackingUtil.trackArticleView("swipe naar artikel in text view landscape", section, this);
        } else {
            TrackingUtil.trackArticleView("swipe naar artikel in text view portrait", section, this);
        }
    }

    /**
     * Uses one label whatever the orientation, because it counts taps on the page view rather than
     * swipes in the text view.
     */
    @Override
    public void trackOpenedByTapping() {
        TrackingUtil.trackArticleView("artikel openen door tappen op pagina view", section, this);
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Order is id, pageId, five strings, pageNumber, section, url, pageIndex. Reordering or adding
     * a field here requires the same change in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(pageId);
        dest.writeString(topTitle);
        dest.writeString(title);
        dest.writeString(intro);
        dest.writeString(author);
        dest.writeString(location);
        dest.writeInt(pageNumber);
        dest.writeString(section);
        dest.writeString(url);
        dest.writeInt(pageIndex);
    }

    private ArticleDto(Parcel parcel){
        this.id = parcel.readLong();
        this.pageId = parcel.readLong();
        this.topTitle = parcel.readString();
        this.title = parcel.readString();
        this.intro = parcel.readString();
        this.author = parcel.readString();
        this.location = parcel.readString();
        this.pageNumber = parcel.readInt();
        this.section = parcel.readString();
        this.url = parcel.readString();
        this.pageIndex = parcel.readInt();
    }
}

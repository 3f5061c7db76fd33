/*
 * Extends PaperDto with a ContentValues row, keyed by "paper_" column names, that mirrors selected
 * fields as they are set. It also holds lists of ContentValues for books and additions, plus three
 * update text fields. Overridden setters update both the base field and the row. Some values, such
 * as pub date and hidden, live only in the row. Everything, including both lists and the row, is
 * written to and restored from a Parcel after the base fields.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.util.DateUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class HomePaperDto extends PaperDto {
    private String updateTypeStr;
    private String updateTitle;
    private String updateText;

    /**
     * Both lists start empty and non-null. setBooks and setAdditions can replace them with any
     * list, including null.
     */
    private List<ContentValues> books = new ArrayList<ContentValues>();
    private List<ContentValues> additions = new ArrayList<ContentValues>();
    /**
     * Row of column values that the overridden setters fill; getValues returns this same object,
     * not a copy.
     */
    private ContentValues values = new ContentValues();

    /**
     * The three setters here write their values into the row. Because setDownloadState is
     * overridden, "paper_download_state" is filled from the start. setHidden in this class writes
     * only to the row.
     */
    public HomePaperDto() {
        super();
        setPaperAvailableInKiosk(true);
        setDownloadState(DownloadState.NOT_DOWNLOADED);
        setHidden(false);
    }

    /**
     * Passes every field straight to the base constructor. None of these values are put into the
     * row by this constructor.
     */
    protected HomePaperDto(long paperId, long dmzPaperId, String zoneCode, String productId, String pubName,
                           long firstPageId, boolean paperAvailableInKiosk, int downloadState, String zoneName,
                           int sectionId, Long parentPaperId, long pubDateInMs) {
        super(paperId, dmzPaperId, zoneCode, productId, pubName, firstPageId,
                paperAvailableInKiosk, downloadState, zoneName, sectionId, parentPaperId, pubDateInMs);
    }

    /**
     * Each overridden setter follows the same pattern: update the base field, then put the value
     * under its column key. A later call overwrites the earlier value in the row.
     */
    @Override
    public void setDmzPaperId(long dmzPaperId) {
        super.setDmzPaperId(dmzPaperId);
        values.put("paper_dmz_id", dmzPaperId);
    }

    @Override
    public void setPubName(String pubName) {
        super.setPubName(pubName);
        values.put("paper_pub_name", pubName);
    }

    @Override
    public void setZoneCode(String zoneCode) {
        super.setZoneCode(zoneCode);
        values.put("paper_zone_code", zoneCode);
    }

    @Override
    public void setZoneName(String zoneName) {
        super.setZoneName(zoneName);
        values.put("paper_zone_name", zoneName);
    }

    @Override
    public void setProductId(String productId) {
        super.setProductId(productId);
        setProductIdOnValues(values, productId);
    }

    @Override
    public void setDownloadState(int downloadState) {
        super.setDownloadState(downloadState);
        setDownloadStateOnValues(values, downloadState);
    }

    /**
     * Shared with addAddition so the row and each addition use the same column key.
     */
    private static void setDownloadStateOnValues(ContentValues values, int downloadState) {
        values.put("paper_download_state", downloadState);
    }

    /**
     * Copies the current product id onto every addition already in the list. It does nothing when
     * additions is null or empty or the product id is empty. Additions appended afterwards do not
     * get the id until this is called again.
     */
    public void setProductIdOnAdditions() {
        if (additions != null && additions.size() > 0 && StringUtils.isNotEmpty(getProductId())) {
            for (ContentValues contentValues : additions) {
                setProductIdOnValues(contentValues, getProductId());
            }
        }
    }

    private static void setProductIdOnValues(ContentValues values, String productId) {
        values.put("paper_product_id", productId);
    }

    public String getUpdateTypeStr() {
        return updateTypeStr;
    }

    public void setUpdateTypeStr(String updateTypeStr) {
        this.updateTypeStr = updateTypeStr;
    }

    public String getUpdateTitle() {
        return updateTitle;
    }

    public void setUpdateTitle(String updateTitle) {
        this.updateTitle = updateTitle;
    }

    public String getUpdateText() {
        return updateText;
    }

    public void setUpdateText(String updateText) {
        this.updateText = updateText;
    }

    public List<ContentValues> getBooks() {
        return books;
    }

    protected void setBooks(List<ContentValues> books) {
        this.books = books;
    }

    public List<ContentValues> getAdditions() {
        return additions;
    }

    protected void setAdditions(List<ContentValues> additions) {
        this.additions = additions;
    }

    /**
     * Stamps the download state onto the caller's own ContentValues object before appending it, so
     * the caller sees the change too.
     */
    public void addAddition(ContentValues addition, int downloadState) {
        setDownloadStateOnValues(addition, downloadState);
        this.additions.add(addition);
    }

    public ContentValues getValues() {
        return values;
    }

    /**
     * Returns null when no pub date has been put into the row.
     */
    public Long getPubDate() {
        return values.getAsLong("paper_pub_date");
    }

    /**
     * Stored only in the row, under the same key that getPubDate and getPubDateAsString read.
     */
    public void setPubDate(long pubDate) {
        values.put("paper_pub_date", pubDate);
    }

    public void setHidden(boolean hidden) {
        values.put("paper_hidden", hidden);
    }

    /**
     * Reads the same row key as getPubDate and formats it through DateUtil.unixDateToDate.
     */
    public String getPubDateAsString() {
        return DateUtil.unixDateToDate(values.getAsLong("paper_pub_date"));
    }

    protected void setValues(ContentValues values) {
        this.values = values;
    }


    /**
     * Rebuilds through the private Parcel constructor, which reads the fields back in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<HomePaperDto> CREATOR = new Parcelable.Creator<HomePaperDto>() {
        public HomePaperDto createFromParcel(Parcel in) {
            return new HomePaperDto(in);
        }

        public HomePaperDto[] newArray(int size) {
            return new HomePaperDto[size];
        }
    };

    public final int describeContents() {
        return 0;
    }

    /**
     * Order after the base fields: three update strings, books, additions, then the row. The
     * Parcel constructor reads in this same order.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(updateTypeStr);
        dest.writeString(updateTitle);
        dest.writeString(updateText);
        dest.writeParcelableArray(getAsArray(books), flags);
        dest.writeParcelableArray(getAsArray(additions), flags);
        dest.writeParcelable(values, flags);
    }

    /**
     * Converts the list to an array because writeParcelableArray takes an array; an empty list
     * gives an empty array.
     */
    private ContentValues[] getAsArray(List<ContentValues> contentValuesList) {
        ContentValues[] contentValuesArray = new ContentValues[contentValuesList.size()];
        for (int i = 0; i < contentValuesList.size(); i++) {
            contentValuesArray[i] = contentValuesList.get(i);
        }
        return contentValuesArray;
    }

    /**
     * Casts each element back to ContentValues; the list is sized to the array length.
     */
    private List<ContentValues> getAsList(Parcelable [] contentValuesArray){
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>(contentValuesArray.length);
        for(Parcelable parcelable : contentValuesArray){
            contentValuesList.add((ContentValues)parcelable);
        }
        return contentValuesList;
    }

    /**
     * fillPaper must consume exactly the part written by super.writeToParcel so the reads that
     * follow line up.
     */
    private HomePaperDto(Parcel parcel) {
        fillPaper(parcel);
        updateTypeStr = parcel.readString();
        updateTitle = parcel.readString();
        updateText = parcel.readString();
        // The context class loader is passed so the parcel can instantiate the stored
        // ContentValues objects.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        books = getAsList(parcel.readParcelableArray(classLoader));
        additions = getAsList(parcel.readParcelableArray(classLoader));
        values = parcel.readParcelable(classLoader);
    }
}

package be.pellatix.red.mobile.android.ipaper.dto;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * An edition (region) of the publication. The books and preview url are only set for a zone whose
 * edition was parsed from the home XML.
 */
public class Zone implements Parcelable {

    private final String code;
    private final String name;
    private int sortNumber;
    private List<ContentValues> books;
    private String previewUrl;

    public Zone(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setSortNumber(int sortNumber) {
        this.sortNumber = sortNumber;
    }

    /**
     * Null when no books were parsed for this zone.
     */
    public List<ContentValues> getBooks() {
        return books;
    }

    public void setBooks(List<ContentValues> books) {
        this.books = books;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    /**
     * The row for the zones table. A zone that was never given a sort number is stored with 0.
     */
    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put("zone_code", code);
        values.put("zone_name", name);
        values.put("zone_sort_nr", sortNumber);
        return values;
    }

    /**
     * The name, as the edition lists show it.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private Zone(Parcel in) {
        this.code = in.readString();
        this.name = in.readString();
        this.sortNumber = in.readInt();
        this.books = in.createTypedArrayList(ContentValues.CREATOR);
        this.previewUrl = in.readString();
    }

    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeInt(sortNumber);
        dest.writeTypedList(books);
        dest.writeString(previewUrl);
    }
}

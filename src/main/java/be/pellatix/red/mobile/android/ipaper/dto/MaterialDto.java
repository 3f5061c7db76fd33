/*
 * Holds one ad material: an id, an orientation string and a link. It is parcelled in a fixed field
 * order. AdDto picks a material by comparing this orientation to "PORTRAIT" or "LANDSCAPE", and
 * the link getter adds a scheme when one is missing.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class MaterialDto implements Parcelable {

    private final Long id;
    private final String orientation;
    private final String link;

    public MaterialDto(Long id, String orientation, String link) {
        this.id = id;
        this.orientation = orientation;
        this.link = link;
    }

    public Long getId() {
        return id;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getLink() {
        if (this.link != null) {
            if (!this.link.startsWith("http://") && !this.link.startsWith("https://")) {
                return "http://" + this.link;
            }
        }
        return this.link;
    }

    /**
     * Returns true for every material.
     */
    public boolean isAd() {
        return true;
    }


    public static final Parcelable.Creator<MaterialDto> CREATOR = new Parcelable.Creator<MaterialDto>() {
        @Override
        public MaterialDto createFromParcel(Parcel in) {
            return new MaterialDto(in);
        }

        @Override
        public MaterialDto[] newArray(int size) {
            return new MaterialDto[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, orientation and link in the order the Parcel constructor reads them; the Long id
     * is unboxed into writeLong.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(orientation);
        dest.writeString(link);
    }

    private MaterialDto(Parcel parcel) {
        id = parcel.readLong();
        orientation = parcel.readString();
        link = parcel.readString();
    }
}

package mobi.zennotix.android.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable that fills an existing instance from a parcel, so that {@link ITPParcelableCreator}
 * can create it with its no-argument constructor.
 */
public interface ITPParcelable extends Parcelable {

    /**
     * Reads the fields in the order writeToParcel wrote them.
     *
     * @param inParcel the parcel to read from
     */
    void readFromParcel(Parcel inParcel);
}

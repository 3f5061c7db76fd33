/*
 * Builds each parcelled object by calling the no-argument constructor of the given class, then
 * letting the instance fill itself through readFromParcel. Arrays are created by reflection for
 * that same class.
 */
package mobi.zennotix.android.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * ITPParcelableCreator.
 */
public class ITPParcelableCreator<T extends ITPParcelable> implements Parcelable.Creator<T> {

    private static final String TAG = ITPParcelableCreator.class.getSimpleName();

    protected Class<T> typeClass;

    public ITPParcelableCreator(Class<T> inTypeClass) {
        typeClass = inTypeClass;
    }

    @Override
    public T createFromParcel(Parcel inParcel) {
        try {
            // A class without an accessible no-argument constructor fails here; the error is
            // logged and null is returned.
            T instance = typeClass.newInstance();
            instance.readFromParcel(inParcel);
            return instance;
        } catch (Exception e) {
            Log.e(TAG, "createFromParcel error: " + e.getMessage(), e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(int inSize) {
        return (T[]) Array.newInstance(typeClass, inSize);
    }
}

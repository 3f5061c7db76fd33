package mobi.zennotix.pellatix.common.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import mobi.zennotix.android.common.utils.ITPParcelable;
import mobi.zennotix.pellatix.common.utils.PictureUtils;

public class BasePicture implements ITPParcelable {

	protected String url;
	protected String copyright;
	protected String caption;
	protected double width;
	protected double height;
	/**
	 * Marked transient, so default Java serialization skips it; calculateRatio can recompute it
	 * from width and height.
	 */
	protected transient double ratio;

	public BasePicture() {
		super();
	}

	public BasePicture(final String inURL, final String inCopyright, final String inCaption, final double inWidth, final double inHeight) {
		url = inURL;
		copyright = inCopyright;
		caption = inCaption;

		width = inWidth;
		height = inHeight;

		ratio = PictureUtils.getRatio(width, height);
	}

	public String getURL() {
		return url;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getCaption() {
		return caption;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double calculateRatio() {
		return PictureUtils.getRatio(width, height);
	}

	/**
	 * Returns the stored value rather than recomputing it, unlike calculateRatio.
	 */
	public double getRatio() {
		return ratio;
	}

	/**
	 * Hook for subclasses; the base version leaves every field unchanged.
	 */
	public void constructFromCursor(final Cursor inCursor, final String inPrefix) {
		/* Does nothing by default */
	}

	@Override
	public void readFromParcel(final Parcel inParcel) {
		url = inParcel.readString();
		copyright = inParcel.readString();
        caption = inParcel.readString();

		width = inParcel.readDouble();
		height = inParcel.readDouble();
		// The ratio is read back exactly as written, not recomputed.
		ratio = inParcel.readDouble();
	}

	@Override
	public void writeToParcel(final Parcel inParcel, final int inFlags) {
		inParcel.writeString(url);
		inParcel.writeString(copyright);
        inParcel.writeString(caption);

		inParcel.writeDouble(width);
		inParcel.writeDouble(height);
		inParcel.writeDouble(ratio);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<BasePicture> CREATOR = new Parcelable.Creator<BasePicture>() {
		@Override
		public BasePicture createFromParcel(final Parcel inParcel) {
			// An empty picture is filled by readFromParcel, so every field, ratio included, comes
			// from the parcel.
			final BasePicture picture = new BasePicture();
			picture.readFromParcel(inParcel);

			return picture;
		}

		@Override
		public BasePicture[] newArray(final int inSize) {
			return new BasePicture[inSize];
		}
	};

}

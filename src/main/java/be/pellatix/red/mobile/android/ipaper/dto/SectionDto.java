/*
 * Describes one named section as a range of positions. The start positions are firstIdx and
 * firstPageIdx. The end positions, lastIdx and lastPageIdx, start equal to them and are moved by
 * setters. lastPageIsLeftPage defaults to true. writeToParcel and the private Parcel constructor
 * use the same field order.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class SectionDto implements Parcelable
{
	private final String name;
	private final int firstIdx;
	private final int firstPageIdx;
	private int lastIdx;
	private int lastPageIdx;
	/**
	 * Starts true, so a section whose last page is never set reports a left page.
	 */
	private boolean lastPageIsLeftPage = true;

	/**
	 * A new section covers only its first position until setLastIdx and setLastPageIdx extend it.
	 */
	public SectionDto(String name, int firstIdx, int firstPageIdx)
	{
		this.name = name;
		this.firstIdx = firstIdx;
		this.firstPageIdx = firstPageIdx;
		this.lastIdx = firstIdx;
		this.lastPageIdx = firstPageIdx;
	}

	public String getName()
	{
		return name;
	}

	public int getFirstIdx()
	{
		return firstIdx;
	}

	public int getFirstPageIdx()
	{
		return firstPageIdx;
	}

	public int getLastIdx()
	{
		return lastIdx;
	}

	public void setLastIdx(int lastIdx)
	{
		this.lastIdx = lastIdx;
	}

	public int getLastPageIdx()
	{
		return lastPageIdx;
	}

	public void setLastPageIdx(int lastPageIdx)
	{
		this.lastPageIdx = lastPageIdx;
	}

	public boolean getLastPageIsLeftPage() {
		return lastPageIsLeftPage;
	}

	public void setLastPageIsLeftPage(boolean lastPageIsLeftPage) {
		this.lastPageIsLeftPage = lastPageIsLeftPage;
	}

	/**
	 * Must read name, the four indices and the flag byte in the order writeToParcel writes them.
	 */
	private SectionDto(Parcel in)
	{
		this.name = in.readString();
		this.firstIdx = in.readInt();
		this.firstPageIdx = in.readInt();
		this.lastIdx = in.readInt();
		this.lastPageIdx = in.readInt();
		// The flag was written as 1 or 0, so only 1 restores true.
		this.lastPageIsLeftPage = in.readByte() == 1;
	}

	public static final Parcelable.Creator<SectionDto> CREATOR = new Parcelable.Creator<SectionDto>()
	{
		public SectionDto createFromParcel(Parcel source)
		{
			return new SectionDto(source);
		}

		public SectionDto[] newArray(int size)
		{
			return new SectionDto[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeInt(firstIdx);
		dest.writeInt(firstPageIdx);
		dest.writeInt(lastIdx);
		dest.writeInt(lastPageIdx);
		// Booleans are stored as one byte, 1 for true and 0 for false.
		dest.writeByte((byte)(lastPageIsLeftPage ? 1 : 0));
	}
}

/*
 * Holds one paper's metadata and can be built three ways: from explicit values, from the first row
 * of a database cursor, or from a Parcel. The cursor constructor takes ownership of the cursor. It
 * always closes the cursor, throws IllegalArgumentException when the cursor is null or has no row,
 * and always marks the paper as available in the kiosk. A non-null parent id makes the paper an
 * addition. Parceling uses a fixed field order, stores a null parent id as Constants.UNKNOWN_LONG,
 * and does not carry sectionId.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;

public class PaperDto implements Parcelable
{
	/**
	 * The nine column names that the cursor constructor looks up; a query feeding it must return
	 * each of them.
	 */
	public static final String[] PAPER_DTO_COLUMNS = {"paper_id", "paper_dmz_id", "paper_zone_code",
															"paper_zone_name", "paper_product_id",
															"paper_pub_name", "paper_pub_date",
															"paper_download_state", "paper_parent_id"};
	private long paperId;
	private long dmzPaperId;
	private String zoneCode;
	private String zoneName;
	private int sectionId;
	private String productId;
	private String pubName;
	private long firstPageId;
	private boolean paperAvailableInKiosk;
	private int downloadState;
	/**
	 * null means the paper has no parent; isAddition depends only on this.
	 */
	private Long parentPaperId = null;
	private long pubDateInMs;

	/**
	 * Leaves all fields at defaults, with parentPaperId null and availability false.
	 */
	public PaperDto()
	{
	}

	public PaperDto(long paperId, long dmzPaperId, String zoneCode, String productId, String pubName, long firstPageId, boolean paperAvailableInKiosk, int downloadState, String zoneName,
						 int sectionId, Long parentPaperId, long pubDateInMs)
	{
		super();
		this.paperId = paperId;
		this.dmzPaperId = dmzPaperId;
		this.zoneCode = zoneCode;
		this.zoneName = zoneName;
		this.sectionId = sectionId;
		this.productId = productId;
		this.pubName = pubName;
		this.firstPageId = firstPageId;
		this.paperAvailableInKiosk = paperAvailableInKiosk;
		this.downloadState = downloadState;
		this.parentPaperId = parentPaperId;
		this.pubDateInMs = pubDateInMs;
	}

	/**
	 * Uses only the row that moveToNext reaches and ignores any later rows. A missing column makes
	 * getColumnIndexOrThrow throw; the finally block still closes the cursor. sectionId is not
	 * read here and stays 0.
	 */
	public PaperDto(Cursor paperCursor, long firstPageId)
	{
		if(paperCursor != null)
		{
			try
			{
				if (paperCursor.moveToNext())
				{
					int paperIdIdx = paperCursor.getColumnIndexOrThrow("paper_id");
					int dmzPaperIdIdx = paperCursor.getColumnIndexOrThrow("paper_dmz_id");
					int zoneCodeIdx = paperCursor.getColumnIndexOrThrow("paper_zone_code");
					int zoneNameIdx = paperCursor.getColumnIndexOrThrow("paper_zone_name");
					int productIdIdx = paperCursor.getColumnIndexOrThrow("paper_product_id");
					int pubNameIdx = paperCursor.getColumnIndexOrThrow("paper_pub_name");
					int downloadStateIdx = paperCursor.getColumnIndexOrThrow("paper_download_state");
					int parentPaperIdIdx = paperCursor.getColumnIndexOrThrow("paper_parent_id");
					int pubDateIdx = paperCursor.getColumnIndexOrThrow("paper_pub_date");

					this.paperId = paperCursor.getLong(paperIdIdx);
					this.dmzPaperId = paperCursor.getLong(dmzPaperIdIdx);
					this.zoneCode = paperCursor.getString(zoneCodeIdx);
					this.zoneName = paperCursor.getString(zoneNameIdx);
					this.productId = paperCursor.getString(productIdIdx);
					this.pubName = paperCursor.getString(pubNameIdx);
					this.firstPageId = firstPageId;
					this.downloadState = paperCursor.getInt(downloadStateIdx);
					// The parent column goes through CursorUtil.getLong, and its Long result is
					// kept as-is, so isAddition follows what that helper returns.
					this.parentPaperId = CursorUtil.getLong(paperCursor, parentPaperIdIdx);
					// Any paper loaded from the cursor is marked available, whatever the row
					// holds.
					this.paperAvailableInKiosk = true;
					this.pubDateInMs=paperCursor.getLong(pubDateIdx);
				}
				else
				{
					throw new IllegalArgumentException("Could not init PaperDto with the provided Cursor");
				}
			}
			finally
			{
				// Runs on success and on every exception, so the cursor is closed afterwards and
				// the caller must not use it again.
				CursorUtil.closeQuietly(paperCursor);
			}
		}
		else
		{
			throw new IllegalArgumentException("Could not init PaperDto with the provided Cursor");
		}
	}

	/**
	 * Alias for getPaperId.
	 */
	public long getId()
	{
		return getPaperId();
	}

	public long getPaperId()
	{
		return paperId;
	}

	public void setPaperId(long paperId)
	{
		this.paperId = paperId;
	}

	public long getDmzPaperId()
	{
		return dmzPaperId;
	}

	public void setDmzPaperId(long dmzPaperId)
	{
		this.dmzPaperId = dmzPaperId;
	}

	public String getZoneCode()
	{
		return zoneCode;
	}

	public void setZoneCode(String zoneCode)
	{
		this.zoneCode = zoneCode;
	}

	public String getZoneName()
	{
		return zoneName;
	}

	public void setZoneName(String zoneName)
	{
		this.zoneName = zoneName;
	}

	public int getSectionId()
	{
		return sectionId;
	}

	public void setSectionId(int sectionId)
	{
		this.sectionId = sectionId;
	}


	public String getProductId()
	{
		return productId;
	}

	public void setProductId(String productId)
	{
		this.productId = productId;
	}

	public String getPubName()
	{
		return pubName;
	}

	public void setPubName(String pubName)
	{
		this.pubName = pubName;
	}

	public long getFirstPageId()
	{
		return firstPageId;
	}

	public boolean isPaperAvailableInKiosk()
	{
		return paperAvailableInKiosk;
	}

	public void setPaperAvailableInKiosk(boolean paperAvailableInKiosk)
	{
		this.paperAvailableInKiosk = paperAvailableInKiosk;
	}

	public int getDownloadState()
	{
		return downloadState;
	}

	public void setDownloadState(int downloadState)
	{
		this.downloadState = downloadState;
	}

	public boolean isAddition()
	{
		return parentPaperId != null;
	}

	public Long getParentPaperId() {
		return parentPaperId;
	}

	public long getPubDateInMs()
	{
		return pubDateInMs;
	}

	/* Parcelable */
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order is paperId, dmzPaperId, zoneCode, productId, pubName, firstPageId,
		// availability, downloadState, zoneName, pubDateInMs, parent. fillPaper must read in the
		// same order. sectionId is not written, so it comes back as 0.
		dest.writeLong(this.paperId);
		dest.writeLong(this.dmzPaperId);
		dest.writeString(this.zoneCode);
		dest.writeString(this.productId);
		dest.writeString(this.pubName);
		dest.writeLong(this.firstPageId);
		dest.writeByte(paperAvailableInKiosk ? (byte) 1 : (byte) 0);
		dest.writeInt(this.downloadState);
		dest.writeString(this.zoneName);
		dest.writeLong(pubDateInMs);
		// A null parent is written as the sentinel because writeLong needs a primitive.
		dest.writeLong(parentPaperId != null ? parentPaperId : Constants.UNKNOWN_LONG);
	}

	/**
	 * Protected, and the reading is split into fillPaper, so a subclass can reuse the same read
	 * sequence.
	 */
	protected PaperDto(Parcel in)
	{
		fillPaper(in);
	}

	protected void fillPaper(Parcel in){
		this.paperId = in.readLong();
		this.dmzPaperId = in.readLong();
		this.zoneCode = in.readString();
		this.productId = in.readString();
		this.pubName = in.readString();
		this.firstPageId = in.readLong();
		this.paperAvailableInKiosk = in.readByte() == 1;
		this.downloadState = in.readInt();
		this.zoneName = in.readString();
		this.pubDateInMs = in.readLong();
		// The read long is boxed into the Long field; the check below turns the sentinel back into
		// null.
		this.parentPaperId = in.readLong();
		if(this.parentPaperId.equals(Constants.UNKNOWN_LONG))
		{
			parentPaperId = null;
		}
	}

	public static final Parcelable.Creator<PaperDto> CREATOR = new Parcelable.Creator<PaperDto>()
	{
		public PaperDto createFromParcel(Parcel source)
		{
			return new PaperDto(source);
		}

		public PaperDto[] newArray(int size)
		{
			return new PaperDto[size];
		}
	};
}

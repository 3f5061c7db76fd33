/*
 * Holds one page element for the page view: its ids, image URLs, original size, section and
 * position, plus the footer text, selection test, tracking calls and PagesFragment it supplies.
 * writeToParcel and the private Parcel constructor must keep the same field order. A null
 * pageDmzId travels through the Parcel as Constants.UNKNOWN_LONG and comes back as null.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import be.pellatix.red.mobile.android.ipaper.constants.Constants;
import be.pellatix.red.mobile.android.ipaper.ui.fragments.PagesFragment;
import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;
import be.pellatix.red.mobile.android.ipaper.util.TimerUtil;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.util.ArrayList;

public class PageDto implements PageViewElement
{
	private final long pageId;
	/**
	 * Boxed so it can be null; isSelected compares it as a second id and writeToParcel replaces
	 * null with a sentinel.
	 */
	private final Long pageDmzId;
	private long paperId;
	private boolean paperAvailable;
	private int pageNr;
	private String previewUrl;
	private final String highResUrl;
	private float originalPageHeight;
	private float originalPageWidth;
	private String section;
	private boolean hasOtherSizeThanPreviousPage;
	private int pageIndex;

	public PageDto(long pageId, Long pageDmzId, long paperId, boolean paperAvailable, int pageNr, String previewUrl, String highResUrl, float originalPageHeight, float originalPageWidth, String section, boolean hasOtherSizeThanPreviousPage, int pageIndex)
	{
		super();
		this.pageId = pageId;
		this.pageDmzId = pageDmzId;
		this.paperId = paperId;
		this.paperAvailable = paperAvailable;
		this.pageNr = pageNr;
		this.previewUrl = previewUrl;
		this.highResUrl = highResUrl;
		this.originalPageHeight = originalPageHeight;
		this.originalPageWidth = originalPageWidth;
		this.section = section;
		this.hasOtherSizeThanPreviousPage = hasOtherSizeThanPreviousPage;
		this.pageIndex = pageIndex;
	}

	/**
	 * Leaves every other field at its Java default, so paperId and pageNr are 0, URLs and section
	 * are null, and getPageNr returns "0".
	 */
	public PageDto(long pageId, Long pageDmzId, String highResUrl)
	{
		super();
		this.pageId = pageId;
		this.pageDmzId = pageDmzId;
		this.highResUrl = highResUrl;
	}

	public long getPageId()
	{
		return pageId;
	}

	public Long getPageDmzId()
	{
		return pageDmzId;
	}

	public long getPaperId()
	{
		return paperId;
	}

	public boolean isPaperAvailable()
	{
		return paperAvailable;
	}

	/**
	 * Returns the number as text, e.g. pageNr 12 gives "12".
	 */
	public String getPageNr()
	{
		return String.valueOf(pageNr);
	}

	public String getPreviewUrl()
	{
		return previewUrl;
	}

	public String getHighResUrl()
	{
		return highResUrl;
	}

	public float getOriginalPageHeight()
	{
		return originalPageHeight;
	}

	public float getOriginalPageWidth()
	{
		return originalPageWidth;
	}

	public String getSection()
	{
		return section;
	}

	public boolean hasOtherSizeThanPreviousPage()
	{
		return hasOtherSizeThanPreviousPage;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	@Override public boolean isAd()
	{
		return false;
	}

	@Override public boolean isValidating()
	{
		return false;
	}

	/**
	 * A page never validates, so the flag is ignored and isValidating stays false.
	 */
	@Override public void setValidating(boolean validating)
	{
		// do nothing
	}

	@Override public String getUniqueId()
	{
		return createUniquePageId(pageId);
	}

	/**
	 * Returns null for Constants.UNKNOWN_LONG, so a page without a known id has no unique id and
	 * cannot match through it in isSelected.
	 */
	public static String createUniquePageId(long pageId) {
		return pageId != Constants.UNKNOWN_LONG ? String.valueOf(pageId) : null;
	}


	/**
	 * A null argument means nothing is picked and every page counts as selected. Otherwise the
	 * argument may match either the pageId text or the pageDmzId text.
	 */
	@Override public boolean isSelected(String pageIdToCompareTo) {
		// Note:
		// we are using both the pageId as the pageDmzId here,
		// so a page can be selected by either of its ids.
		return pageIdToCompareTo == null
				|| StringUtils.equals(getUniqueId(), pageIdToCompareTo)
				|| StringUtils.equals(String.valueOf(getPageDmzId()), pageIdToCompareTo);
	}

	/**
	 * Appends PAGE_PREFIX and the number to the date, e.g. page 5 gives pubDate + " - p. 5"; res
	 * and context are not used here.
	 */
	@Override public String getFooterString(String pubDate, RString res, Context context) {
		return pubDate + PAGE_PREFIX + pageNr;
	}

	/**
	 * landscapeMode is ignored; the portrait swipe event is always sent with the page number.
	 */
	@Override public void trackView(boolean landscapeMode) {
		TrackingUtil.trackPageEvent("portrait swipen naar nieuwe pagina in pagina view", String.valueOf(pageNr));
	}

	/**
	 * Sends only the elapsed seconds of viewTimer under the portrait reading-time label, whatever
	 * the orientation or rotation flags.
	 */
	@Override public void trackElapsedTime(boolean landscapeMode, boolean afterRotation, TimerUtil.Timer viewTimer) {
		TrackingUtil.trackTiming("portrait pagina leestijd", viewTimer.getElapsedSeconds());
	}


	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.pageId);
		// writeLong cannot take null, so a missing dmz id is written as Constants.UNKNOWN_LONG.
		dest.writeLong(this.pageDmzId != null ? this.pageDmzId : Constants.UNKNOWN_LONG);
		dest.writeLong(this.paperId);
		// Booleans travel as one byte, 1 or 0, and are read back with == 1.
		dest.writeByte(this.paperAvailable ? (byte) 1 : (byte) 0);
		dest.writeInt(this.pageNr);
		dest.writeString(this.previewUrl);
		dest.writeString(this.highResUrl);
		dest.writeFloat(this.originalPageHeight);
		dest.writeFloat(this.originalPageWidth);
		dest.writeString(this.section);
		dest.writeByte((byte) (this.hasOtherSizeThanPreviousPage ? 1 : 0));
		dest.writeInt(this.pageIndex);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change on one side must be
	 * made on the other.
	 */
	private PageDto(Parcel in) {
		this.pageId = in.readLong();
		long pageDmzId = in.readLong();
		// Turns the sentinel back into null, restoring the missing dmz id.
		this.pageDmzId = pageDmzId != Constants.UNKNOWN_LONG ? pageDmzId : null;
		this.paperId = in.readLong();
		this.paperAvailable = in.readByte() == 1;
		this.pageNr = in.readInt();
		this.previewUrl = in.readString();
		this.highResUrl = in.readString();
		this.originalPageHeight = in.readFloat();
		this.originalPageWidth = in.readFloat();
		this.section = in.readString();
		this.hasOtherSizeThanPreviousPage = in.readByte() == 1;
		this.pageIndex = in.readInt();
	}

	/**
	 * index is not used; the page passes itself and both lists to the fragment.
	 */
	@Override public Fragment createFragment(int index,ArrayList<SectionDto> sectionList, ArrayList<ViewElement> viewElementList) {
		return PagesFragment.newInstance(this, sectionList, viewElementList);
	}

	/**
	 * Android uses this creator to rebuild pages and page arrays from a Parcel.
	 */
	public static final Parcelable.Creator<PageDto> CREATOR = new Parcelable.Creator<PageDto>() {
		public PageDto createFromParcel(Parcel source) {
			return new PageDto(source);
		}

		public PageDto[] newArray(int size) {
			return new PageDto[size];
		}
	};
}

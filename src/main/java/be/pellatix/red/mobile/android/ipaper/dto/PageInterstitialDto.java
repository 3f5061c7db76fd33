/*
 * Represents an interstitial ad placed among the pages, built on AdDto with landscape and portrait
 * reading-time labels. Its unique id is "I" followed by the ad id, so it cannot collide with a
 * page's all-digit id. The Parcel holds four scalar fields, then the count and typed array of
 * materials. The Parcel constructor reads the scalars through the main constructor and leaves the
 * rest to parcelToMaterials.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import be.pellatix.red.mobile.android.ipaper.ui.fragments.InterstitialFragment;
import be.pellatix.red.mobile.android.ipaper.util.RString;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;
import be.pellatix.red.mobile.android.ipaper.util.TrackingUtil;

import java.util.ArrayList;

public final class PageInterstitialDto extends AdDto implements PageViewElement
{
	private long id;
	private long pageId;
	private String place;
	private long paperId;

	public PageInterstitialDto(long id, long pageId, String place, long paperId)
	{
		// The first label is for landscape timing and the second for portrait.
		super("landscape interstitial leestijd", "portrait interstitial leestijd");
		this.id = id;
		this.pageId = pageId;
		this.place = place;
		this.paperId = paperId;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public void doTrackInterstitialClicked(boolean landscapeMode)
	{
		TrackingUtil.trackAds("Interstitial click", landscapeMode);
	}

	public long getPageId()
	{
		return pageId;
	}

	public String getPlace()
	{
		return place;
	}

	public long getPaperId()
	{
		return paperId;
	}

	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeLong(this.pageId);
		dest.writeString(this.place);
		dest.writeLong(this.paperId);
		// The count goes ahead of the typed array; the Parcel constructor leaves both for
		// parcelToMaterials to read.
		dest.writeInt(this.materials.length);
		dest.writeTypedArray(this.materials, flags);
	}

	private PageInterstitialDto(Parcel in)
	{
		// Java evaluates arguments left to right, so the reads consume id, pageId, place and
		// paperId in the order they were written.
		this(in.readLong(),in.readLong(),in.readString(),in.readLong());
		parcelToMaterials(in);
	}

	public static final Parcelable.Creator<PageInterstitialDto> CREATOR = new Parcelable.Creator<PageInterstitialDto>()
	{
		public PageInterstitialDto createFromParcel(Parcel source) {
			return new PageInterstitialDto(source);
		}

		public PageInterstitialDto[] newArray(int size) {
			return new PageInterstitialDto[size];
		}
	};

	@Override public boolean isAd() {
		return true;
	}

	// The uniqueId is created from 'I' + id_of_interstitial
	@Override public String getUniqueId() {
		return createUniqueId(id);
	}

	/**
	 * For example, id 42 gives "I42". Page ids come from String.valueOf(long) and never start with
	 * "I".
	 */
	public static String createUniqueId(long interstitialId) {
		return "I" + interstitialId;
	}

	/**
	 * Matches only on the "I"-prefixed id; unlike PageDto, there is no dmz-id alternative and no
	 * separate null branch.
	 */
	@Override public boolean isSelected(String uniqueId) {
		return StringUtils.equals(getUniqueId(), uniqueId);
	}

	@Override
	public boolean isValidating() { return false; }

	@Override
	public void setValidating(boolean validating) { // do nothing
	}

	/**
	 * Interstitials show only the date, with no page suffix.
	 */
	@Override public String getFooterString(String pubDate, RString res, Context context) {
		return pubDate;
	}

	@Override public void trackView(boolean landscapeMode) {
		TrackingUtil.trackAds("Interstitial impression", landscapeMode);
	}

	@Override
	public Fragment createFragment(int position, ArrayList<SectionDto> sectionList, ArrayList<ViewElement> viewElementList) {
		// Position and both lists are ignored; the fragment needs only this ad.
		return InterstitialFragment.newInstance(this);
	}
}

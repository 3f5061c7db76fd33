/*
 * Contract shared by pages and interstitials in the page view. Each supplies its own fragment, a
 * unique id for selection, footer text, its paper id and a validating flag. PAGE_PREFIX separates
 * the date from the page number in footers.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import android.content.Context;
import android.support.v4.app.Fragment;

import be.pellatix.red.mobile.android.ipaper.util.RString;

import java.util.ArrayList;

public interface PageViewElement extends ViewElement
{
	public static final String PAGE_PREFIX = " - p. ";

	Fragment createFragment(int index, ArrayList<SectionDto> sectionList, ArrayList<ViewElement> viewElementList);

	String getUniqueId();
	boolean isSelected(String selectedUniqueId);
	public String getFooterString(String pubDate, RString res, Context context);
	public long getPaperId();

	boolean isValidating();

	void setValidating(boolean validating);
}

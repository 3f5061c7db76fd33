/*
 * Parses an XML string and keeps the text of the url and postPaymentUrl tags found inside
 * redirect. Either value stays null when its tag is absent.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import be.pellatix.red.mobile.android.ipaper.util.PullParserUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RedirectDto
{
	private String url = null;
	private String postPaymentUrl = null;

	public RedirectDto(String xmlString)throws IOException, XmlPullParserException
	{
		final XmlPullParser parser = PullParserUtil.getStringParser(xmlString);

		String name;
		// Loops until goToNextTag reports no more tags. Other tag names are skipped, and a
		// repeated tag keeps its last value.
		while(PullParserUtil.goToNextTag(parser, "redirect"))
		{
			name = parser.getName();
			if("url".equals(name))
			{
				url = PullParserUtil.nextText(parser);
			}
			else if("postPaymentUrl".equals(name))
			{
				postPaymentUrl = PullParserUtil.nextText(parser);
			}
		}
	}

	public String getUrl()
	{
		return this.url;
	}

	public String getPostPaymentUrl()
	{
		return this.postPaymentUrl;
	}
}

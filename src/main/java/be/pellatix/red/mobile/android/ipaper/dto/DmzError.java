/*
 * Describes an error reported by the DMZ service, either parsed from an XML response message or
 * built from given parts.
 */
package be.pellatix.red.mobile.android.ipaper.dto;

import be.pellatix.red.mobile.android.ipaper.util.PullParserUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DmzError {

    private String errorCode;
    private String description;
    private String url;

    /**
     * Walks the parser while goToNextTag(parser, "exception") returns true. It keeps the text of
     * any errorCode and description tags; if a tag repeats, the last value wins. Other tags are
     * ignored, and url stays null for this constructor.
     */
    public DmzError(String responseMessage) throws IOException, XmlPullParserException {
        XmlPullParser parser = PullParserUtil.getStringParser(responseMessage);

        errorCode = null;
        description = null;
        while (PullParserUtil.goToNextTag(parser, "exception")) {
            final String tagName = parser.getName();
            if ("errorCode".equals(tagName)) {
                errorCode = PullParserUtil.nextText(parser);
            } else if ("description".equals(tagName)) {
                description = PullParserUtil.nextText(parser);
            }
        }
    }

    /**
     * Sets all three parts directly with no parsing; any of them may be null.
     */
    public DmzError(String errorCode, String description, String url) {
        this.errorCode = errorCode;
        this.description = description;
        this.url = url;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}

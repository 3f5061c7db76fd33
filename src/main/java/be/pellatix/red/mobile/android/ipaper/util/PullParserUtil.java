package be.pellatix.red.mobile.android.ipaper.util;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Utility class for the pull parser.
 */
public final class PullParserUtil {
    /**
     * HttpUrlConnectionTime out.
     */
    private static final int TIMEOUT = 10000;

    public static XmlPullParser getUrlStreamParser(String urlString) throws IOException, XmlPullParserException {
        // Leaves a Crashlytics breadcrumb with the URL before connecting.
        Crashlytics.log("PullParserUtil#getUrlStreamParser for url: " + urlString);
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // The stream is not closed here, because the returned parser reads from it.
        InputStream inputStream = connection.getInputStream();

        return getParser(inputStream);
    }

    public static XmlPullParser getStringParser(String xml) throws XmlPullParserException {
        // getBytes and the InputStreamReader both use the platform default charset, so the bytes
        // decode back to the same text.
        InputStream stream = new ByteArrayInputStream(xml.getBytes());
        return getParser(stream);
    }

    private static XmlPullParser getParser(InputStream inputStream) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new BufferedReader(new InputStreamReader(inputStream)));

        return parser;
    }

    /**
     * Moves to the next start tag with the given name.
     *
     * @param xpp    The parser to use.
     * @param tag    The name of the start tag to find.
     * @param endTag The closing tag on which to stop searching. May be null.
     * @return Whether the tag could be found.
     * @throws IOException            If an IO error occurred.
     * @throws XmlPullParserException If an XML error occurred.
     */
    public static boolean goTo(XmlPullParser xpp, String tag, String endTag) throws IOException, XmlPullParserException {
        boolean startTagFound = false;
        // tag must not be null. Only start tags are compared by name. The search ends at endTag's
        // closing tag or at the end of the document.
        while (goToNextTag(xpp, endTag)) {
            if (tag.equals(xpp.getName())) {
                startTagFound = true;
                break;
            }
        }
        return startTagFound;
    }

    /**
     * Tries to move to the next start tag.
     *
     * @param xpp              The parser to use.
     * @param tagToTerminateOn The closing tag on which to stop. May be null.
     * @return Whether the parser has moved to a new start tag.
     */
    public static boolean goToNextTag(XmlPullParser xpp, String tagToTerminateOn) throws IOException, XmlPullParserException {
        while (true) {
            int next = xpp.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                return false;
            } else {
                // Every event is logged, including tags, where the text may be null.
                String text = xpp.getText();
                Crashlytics.log("PullParserUtil#goToNextTag processing text: " + text);
                if (next == XmlPullParser.START_TAG) {
                    return true;
                } else
                if (next == XmlPullParser.END_TAG && tagToTerminateOn != null) {
                    if (tagToTerminateOn.equals(xpp.getName())) {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Move to the closing tag.
     *
     * @param xpp The parser to use the move in.
     * @param tag The closing tag.
     */
    public static void goToClosingTag(XmlPullParser xpp, String tag) throws IOException, XmlPullParserException {
        while (true) {
            int next = xpp.next();
            // && binds tighter than ||. The loop stops at the first closing tag with this name,
            // regardless of nesting depth, or at the end of the document.
            if (next == XmlPullParser.END_DOCUMENT
                    || next == XmlPullParser.END_TAG && xpp.getName().equals(tag)) {
                break;
            }
        }
    }

    public static String nextText(final XmlPullParser xpp) throws XmlPullParserException, IOException {
        // The parser must be on a START_TAG here, or nextText throws.
        String s = xpp.nextText();
        // If the text does not end the tag, we must go to the next tag.
        if (xpp.getEventType() != XmlPullParser.END_TAG) {
            xpp.nextTag();
        }
        return s;
    }

    /**
     * Private constructor to ensure that this utility class cannot be instantiated.
     */
    private PullParserUtil() {
    }
}

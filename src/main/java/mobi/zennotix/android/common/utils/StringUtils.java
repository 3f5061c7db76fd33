package mobi.zennotix.android.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StringUtils.
 */
public final class StringUtils {

	private StringUtils() {
		// Not used
	}

	/**
	 * Keys must match exactly, from '&' through ';', case-sensitively. Entities not listed are
	 * left unchanged.
	 */
	private static HashMap<String, String> htmlEntities;

	static {
		StringUtils.htmlEntities = new HashMap<>();
		StringUtils.htmlEntities.put("&lt;", "<");
		StringUtils.htmlEntities.put("&gt;", ">");
		StringUtils.htmlEntities.put("&amp;", "&");
		StringUtils.htmlEntities.put("&quot;", "\"");
		StringUtils.htmlEntities.put("&agrave;", "\ufffd");
		StringUtils.htmlEntities.put("&Agrave;", "\ufffd");
		StringUtils.htmlEntities.put("&acirc;", "\ufffd");
		StringUtils.htmlEntities.put("&auml;", "\ufffd");
		StringUtils.htmlEntities.put("&Auml;", "\ufffd");
		StringUtils.htmlEntities.put("&Acirc;", "\ufffd");
		StringUtils.htmlEntities.put("&aring;", "\ufffd");
		StringUtils.htmlEntities.put("&Aring;", "\ufffd");
		StringUtils.htmlEntities.put("&aelig;", "\ufffd");
		StringUtils.htmlEntities.put("&AElig;", "\ufffd");
		StringUtils.htmlEntities.put("&ccedil;", "\ufffd");
		StringUtils.htmlEntities.put("&Ccedil;", "\ufffd");
		StringUtils.htmlEntities.put("&eacute;", "\ufffd");
		StringUtils.htmlEntities.put("&Eacute;", "\ufffd");
		StringUtils.htmlEntities.put("&egrave;", "\ufffd");
		StringUtils.htmlEntities.put("&Egrave;", "\ufffd");
		StringUtils.htmlEntities.put("&ecirc;", "\ufffd");
		StringUtils.htmlEntities.put("&Ecirc;", "\ufffd");
		StringUtils.htmlEntities.put("&euml;", "\ufffd");
		StringUtils.htmlEntities.put("&Euml;", "\ufffd");
		StringUtils.htmlEntities.put("&iuml;", "\ufffd");
		StringUtils.htmlEntities.put("&Iuml;", "\ufffd");
		StringUtils.htmlEntities.put("&ocirc;", "\ufffd");
		StringUtils.htmlEntities.put("&Ocirc;", "\ufffd");
		StringUtils.htmlEntities.put("&ouml;", "\ufffd");
		StringUtils.htmlEntities.put("&Ouml;", "\ufffd");
		StringUtils.htmlEntities.put("&oslash;", "\ufffd");
		StringUtils.htmlEntities.put("&Oslash;", "\ufffd");
		StringUtils.htmlEntities.put("&szlig;", "\ufffd");
		StringUtils.htmlEntities.put("&ugrave;", "\ufffd");
		StringUtils.htmlEntities.put("&Ugrave;", "\ufffd");
		StringUtils.htmlEntities.put("&ucirc;", "\ufffd");
		StringUtils.htmlEntities.put("&Ucirc;", "\ufffd");
		StringUtils.htmlEntities.put("&uuml;", "\ufffd");
		StringUtils.htmlEntities.put("&Uuml;", "\ufffd");
		StringUtils.htmlEntities.put("&nbsp;", " ");
		StringUtils.htmlEntities.put("&copy;", "\u00A9");
		StringUtils.htmlEntities.put("&reg;", "\u00AE");
		StringUtils.htmlEntities.put("&euro;", "\u20A0");
	}

	public static String capitalizeFirstLetter(final String inString, final Locale inLocale) {
		final String capitalize;
		if (inString == null || inString.length() < 1) {
			capitalize = inString;
		} else {
			final String temp = inString.toLowerCase(inLocale);
			// The rest of the string is lowercased first. Example: "hELLO" gives "Hello". The
			// locale matters for letters such as the Turkish i.
			capitalize = temp.substring(0, 1).toUpperCase(inLocale) + temp.substring(1);
		}

		return capitalize;
	}

	public static String capitalizeWords(final String inString, final Locale inLocale) {
		final String capitalize;
		if (inString == null || inString.length() < 0) {
			capitalize = inString;
		} else {
			final StringBuilder formatted = new StringBuilder(inString.length());

			// Only spaces separate words, and runs of spaces collapse to one. Example: "hello
			// WORLD" gives "Hello World".
			final StringTokenizer tok = new StringTokenizer(inString.toLowerCase(inLocale), " ");
			while (tok.hasMoreTokens()) {
				final String el = tok.nextToken();
				formatted.append(el.substring(0, 1).toUpperCase(inLocale)).append(el.substring(1));
				if (tok.hasMoreElements()) {
					formatted.append(' ');
				}
			}
			capitalize = formatted.toString();
		}

		return capitalize;
	}

	public static ArrayList<String> pullLinks(final String text) {
		final ArrayList<String> links = new ArrayList<>();

		// An optional leading "(" is kept in the match. The last char excludes ".", ",", "!", ";",
		// ":" and "?", so sentence punctuation after a link is not captured.
		final String regex = "\\(?\\b(http(s)?://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";

		final Pattern p = Pattern.compile(regex);
		final Matcher m = p.matcher(text);
		while (m.find()) {
			final String urlStr = m.group();
			links.add(urlStr);
		}
		return links;
	}

	public static String unescapeHTML(String source) {
		int i;
		int j;
		int skip = 0;
		boolean continueLoop;
		do {
			continueLoop = false;
			// Check within source starting at skip
			i = source.indexOf("&", skip);
			// The entity candidate runs from this '&' to the first ';' after it. If it is not a
			// known entity, scanning resumes one char past the '&'.
			if (i > -1) {
				// Found idx of & char, look for next idx of ; char
				j = source.indexOf(";", i);
				// With no ';' after this '&', the loop ends and any later '&' is left as is.
				if (j > i) {
					// Found a ; char after, this might be an encoded char
					final String entityToLookFor = source.substring(i, j + 1);

					String value = StringUtils.htmlEntities.get(entityToLookFor);
					if (value != null) {
						source = source.substring(0, i)
								+ value
								+ source.substring(j + 1);
						// Yes changed the input source
						continueLoop = true;
					} else if (value == null) {
						// & but not an escape sequence
						skip = i + 1;
						continueLoop = true;
					}
				}
			}
		} while (continueLoop);

		return source;
	}

	public static String removeMakeupChars(final String source) {
		// Removes tabs, newlines and carriage returns only; spaces stay.
		return source.replaceAll("(\\t|\\n|\\r)", "");
	}
}
